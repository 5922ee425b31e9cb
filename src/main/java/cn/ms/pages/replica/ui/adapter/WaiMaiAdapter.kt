/*
 * Fills each WaiMaiItem into a row: the icon goes to photoUrlId through Covers.loadOrKeepIcon, and
 * the name goes to nameId.
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context
import cn.ms.pages.replica.R

/** 外卖列表项（photoUrlId/nameId）。 */
class WaiMaiAdapter(context: Context, items: List<WaiMaiItem>, onItemClick: (WaiMaiItem) -> Unit = {}) :
    ItemAdapter<WaiMaiItem>(context, items, onItemClick) {
    override val layoutId = R.layout.adapter_wai_mai_item
    override fun bind(holder: VH, item: WaiMaiItem, position: Int) {
        // item.icon may be null here.
        Covers.loadOrKeepIcon(holder.image(R.id.photoUrlId), item.icon)
        holder.text(R.id.nameId).fillAlways(item.name)
    }
}
