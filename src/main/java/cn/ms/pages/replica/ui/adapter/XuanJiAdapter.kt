/*
 * Binds each XuanJiItem into a row, showing its text and coloring the label by whether the item is
 * selected.
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context
import cn.ms.pages.replica.R

class XuanJiAdapter(
    context: Context,
    items: List<XuanJiItem>,
    override val layoutId: Int = R.layout.adapter_xuan_ji_item,
    onItemClick: (XuanJiItem) -> Unit = {}
) : ItemAdapter<XuanJiItem>(context, items, onItemClick) {
    override fun bind(holder: VH, item: XuanJiItem, position: Int) {
        val label = holder.text(R.id.textId)
        label?.fillAlways(item.text)
        // Both branches set a color, so each bind overwrites any color the label had before; if
        // the label lookup is null, nothing is set.
        label?.setTextColor(if (item.selected) context.getColor(R.color.lvSeCss) else context.getColor(R.color.huiSeCss))
    }
}
