package cn.ms.pages.replica.activity

/** Base for pages that only supply a layout and a title. */
abstract class SimplePageActivity(
    private val layoutId: Int,
    private val title: String,
) : BaseActivity() {
    /**
     * Both values are fixed at construction and never change afterward.
     */
    override fun getLayoutId(): Int = layoutId
    override fun getPageTitle(): String = title
}
