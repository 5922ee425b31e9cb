/*
 * Shows each XiaoGongJuItem's name in adapter_xiaogongju_item; it passes no action handler to
 * ItemAdapter and sets no view listeners.
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context
import cn.ms.pages.replica.R

class XiaoGongJuAdapter(
    context: Context,
    items: List<XiaoGongJuItem>,
    onItemClick: (XiaoGongJuItem) -> Unit = {}
) : ItemAdapter<XiaoGongJuItem>(context, items, onItemClick) {
    override val layoutId = R.layout.adapter_xiaogongju_item

    override fun bind(holder: VH, item: XiaoGongJuItem, position: Int) {
        holder.text(R.id.nameId).fillAlways(item.name)
    }
}
