/*
 * Handles a filter chip tap. It stores the tapped id as the shared filter index, resubmits the
 * filter chips with only that chip highlighted, refreshes them through the bridge, and finally
 * rebuilds the category pager so its pages reflect the new filter.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity

import androidx.viewpager.widget.ViewPager

import cn.ms.pages.replica.ui.adapter.CategoryChipAdapter
import cn.ms.pages.replica.ui.adapter.CategoryItem

import kotlin.jvm.internal.Ref

/**
 * 首页筛选 chip 点击：更新筛选高亮并重建分类页。
 * [filterIndex]/[filterAdapter]/[filterBridge] 是与其它回调共享的 Ref 盒子。
 */
class TuiJianFilterListener(
    private val filterIndex: Ref.IntRef,
    private val filterAdapter: Ref.ObjectRef<CategoryChipAdapter>,
    private val filters: List<String>,
    private val filterBridge: Ref.ObjectRef<RvBridge>,
    private val pager: ViewPager,
    private val activity: Activity,
    private val cats: List<String>,
    private val catIndexNow: Ref.IntRef,
    private val p: PageContent.TuiJianPayload,
) : (CategoryItem) -> Unit {
    override fun invoke(it: CategoryItem) {
        // This must be set first, because the chip mapping below and the pager rebuild both read
        // filterIndex.
        filterIndex.element = it.id.toInt()
        val adapter = filterAdapter.element
            ?: throw UninitializedPropertyAccessException("lateinit property filterAdapter has not been initialized")
        // Example: filters [X, Y] with a tapped id of 1 gives only Y highlighted.
        adapter.submit(filters.mapIndexed { idx, text ->
            CategoryItem(idx.toLong(), text, idx == filterIndex.element)
        })
        val bridge = filterBridge.element
            ?: throw UninitializedPropertyAccessException("lateinit property filterBridge has not been initialized")
        bridge.notifyDataSetChanged()
        // The rebuild runs last so it sees the updated filter index.
        PageContent.applyTuiJianRebuildPager(pager, activity, cats, catIndexNow, p, filterIndex)
    }
}
