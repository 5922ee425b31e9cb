/*
 * Keeps the category chips in step with pager swipes. It records the selected position, marks only
 * that chip selected and refreshes chipBridge, but it does not rebuild the pager.
 */
package cn.ms.pages.replica.ui.content

import androidx.viewpager.widget.ViewPager
import cn.ms.pages.replica.ui.adapter.CategoryChipAdapter
import cn.ms.pages.replica.ui.adapter.CategoryItem
import kotlin.jvm.internal.Ref

internal class JiLuPageChangeListener(
    private val chipIndex: Ref.IntRef,
    private val chips: Ref.ObjectRef<CategoryChipAdapter?>,
    private val payload: PageContent.JiLuPayload,
    private val chipBridge: Ref.ObjectRef<RvBridge?>,
) : ViewPager.SimpleOnPageChangeListener() {
    override fun onPageSelected(position: Int) {
        chipIndex.element = position
        // Both refs must already be filled, otherwise !! throws.
        chips.element!!.submit(payload.tabs.mapIndexed { i, n -> CategoryItem(i.toLong(), n, i == position) })
        chipBridge.element!!.notifyDataSetChanged()
    }
}
