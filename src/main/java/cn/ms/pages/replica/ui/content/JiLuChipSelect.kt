/*
 * Handles a tap on a category chip in the records page. It stores the chosen index, resubmits the
 * chips with only that one selected, refreshes chipBridge and rebuilds the pager for the new tab.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import cn.ms.pages.replica.ui.adapter.CategoryChipAdapter
import cn.ms.pages.replica.ui.adapter.CategoryItem
import kotlin.jvm.internal.Ref

internal class JiLuChipSelect(
    private val chipIndex: Ref.IntRef,
    private val chips: Ref.ObjectRef<CategoryChipAdapter?>,
    private val payload: PageContent.JiLuPayload,
    private val chipBridge: Ref.ObjectRef<RvBridge?>,
    private val pager: ViewPager,
    private val activity: Activity,
    private val mode: Ref.IntRef,
    private val histLabel: TextView,
    private val favLabel: TextView,
) : (CategoryItem) -> Unit {
    override fun invoke(item: CategoryItem) {
        chipIndex.element = item.id.toInt()
        // chipIndex must be set before this mapping, which compares against it. For example,
        // tapping id 2 of three tabs gives selection flags false, false, true. Both refs must
        // already hold values, or !! throws.
        chips.element!!.submit(payload.tabs.mapIndexed { i, n -> CategoryItem(i.toLong(), n, i == chipIndex.element) })
        chipBridge.element!!.notifyDataSetChanged()
        // 换标签后重建 ViewPager
        PageContent.applyJiLuRebuild(pager, activity, payload, chipIndex, mode, histLabel, favLabel)
    }
}
