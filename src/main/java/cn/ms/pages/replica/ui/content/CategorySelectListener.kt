/*
 * Chip-tap callback that passes the tapped chip's id, as a category index, with the shared boxes
 * and the pager, to PageContent.applyTuiJianSelect.
 */
package cn.ms.pages.replica.ui.content

import androidx.viewpager.widget.ViewPager

import cn.ms.pages.replica.ui.adapter.CategoryChipAdapter
import cn.ms.pages.replica.ui.adapter.CategoryItem

import kotlin.jvm.internal.Ref

/**
 * 分类 chip 点击回调：切到所点分类。
 */
class CategorySelectListener(
    private val cats: List<String>,
    private val chipAdapter: Ref.ObjectRef<CategoryChipAdapter>,
    private val bridge: Ref.ObjectRef<RvBridge>,
    private val catIndexNow: Ref.IntRef,
    private val pager: ViewPager,
) : (CategoryItem) -> Unit {
    override fun invoke(it: CategoryItem) {
        // Chip ids are built from list indices (see CategoryPageListener), so toInt recovers the
        // index.
        PageContent.applyTuiJianSelect(cats, chipAdapter, bridge, catIndexNow, pager, it.id.toInt())
    }
}
