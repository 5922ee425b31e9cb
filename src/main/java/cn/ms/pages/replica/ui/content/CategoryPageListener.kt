/*
 * Keeps the category chip highlight in step with the category ViewPager: when a page is selected
 * it stores that index in the shared catIndexNow box, resubmits the whole chip list with only that
 * chip marked selected, then refreshes the chip list through the RvBridge. Both ObjectRef boxes
 * must be filled before the first page change.
 */
package cn.ms.pages.replica.ui.content

import androidx.viewpager.widget.ViewPager

import cn.ms.pages.replica.ui.adapter.CategoryChipAdapter
import cn.ms.pages.replica.ui.adapter.CategoryItem

import kotlin.jvm.internal.Ref

/**
 * 分类 viewPager 滑动/跳转回调（chip 高亮跟随）。
 */
class CategoryPageListener(
    private val cats: List<String>,
    private val catIndexNow: Ref.IntRef,
    private val chipAdapter: Ref.ObjectRef<CategoryChipAdapter>,
    private val bridge: Ref.ObjectRef<RvBridge>,
) : ViewPager.SimpleOnPageChangeListener() {
    override fun onPageSelected(position: Int) {
        // Positions outside the category list are ignored, leaving the stored index and chips
        // unchanged.
        if (position !in cats.indices) return
        catIndexNow.element = position
        // An empty box throws, acting like an unset lateinit.
        val adapter = chipAdapter.element
            ?: throw UninitializedPropertyAccessException("lateinit property chipAdapter has not been initialized")
        // Example: cats [A, B, C] and position 1 give chips with ids 0, 1, 2 and only B selected;
        // the id is the list index.
        adapter.submit(cats.mapIndexed { idx, text ->
            CategoryItem(idx.toLong(), text, idx == position)
        })
        val rvBridge = bridge.element
            ?: throw UninitializedPropertyAccessException("lateinit property bridge has not been initialized")
        rvBridge.notifyDataSetChanged()
    }
}
