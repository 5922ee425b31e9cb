/*
 * Renders a PageContentItem's book title, page number, content, time and battery text into
 * adapter_mobile_item. The first ImageView in the row calls onBack, so that view needs no id.
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import cn.ms.pages.replica.R

/** 页面内容 Adapter，继承 ItemAdapter，负责 adapter_mobile_item.xml。*/
class MobileItemAdapter(
    context: Context,
    items: List<PageContentItem>,
    onItemClick: (PageContentItem) -> Unit = {},
    private val onBack: () -> Unit = {}
) : ItemAdapter<PageContentItem>(context, items, onItemClick) {
    override val layoutId: Int = R.layout.adapter_mobile_item

    override fun bind(holder: VH, item: PageContentItem, position: Int) {
        holder.text(R.id.boSearchTitleId).fillAlways(item.bookTitle)
        holder.text(R.id.pageNoId).fillAlways(item.pageNo)
        holder.text(R.id.neiRongId).fillAlways(item.content)
        holder.text(R.id.shiJianId).fillAlways(item.time)
        holder.text(R.id.dianLiangId).fillAlways(item.battery)
        // The search runs on every bind; if the row holds no ImageView, the result is null and no
        // listener is set.
        findFirstImageView(holder.root)?.setOnClickListener { onBack() }
    }

    // Searches depth-first, checking each view before its children and children in index order, so
    // the earliest ImageView wins. For example, root > [TextView, FrameLayout > [A], B] returns A.
    private fun findFirstImageView(view: View): ImageView? {
        if (view is ImageView) return view
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                val found = findFirstImageView(view.getChildAt(index))
                if (found != null) return found
            }
        }
        return null
    }
}
