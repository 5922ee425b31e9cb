package cn.ms.pages.replica.activity

/** Base for pages that only supply a layout and a title. */
abstract class SimplePageActivity(
    private val layout: Int,
    private val title: String,
) : BaseActivity() {
    /**
     * Both values are fixed at construction and never change afterward.
     */
    override val layoutId: Int get() = layout
    override val pageTitle: String get() = title
}
