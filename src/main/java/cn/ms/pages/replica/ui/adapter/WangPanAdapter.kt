/*
 * Fills a row from WangPanItem. The icon goes through Covers.loadOrKeepIcon, the title through
 * fillAlways, and the date through fill.
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context
import cn.ms.pages.replica.R

/** 网盘列表项。 */
class WangPanAdapter(context: Context, items: List<WangPanItem>, onItemClick: (WangPanItem) -> Unit = {}) :
    ItemAdapter<WangPanItem>(context, items, onItemClick) {
    override val layoutId = R.layout.adapter_wangpan
    override fun bind(holder: VH, item: WangPanItem, position: Int) {
        Covers.loadOrKeepIcon(holder.image(R.id.tuPianImageId), item.icon)
        holder.text(R.id.titleId).fillAlways(item.title)
        // The date defaults to an empty string in WangPanItem.
        holder.text(R.id.riQiSc).fill(item.date)
    }
}
