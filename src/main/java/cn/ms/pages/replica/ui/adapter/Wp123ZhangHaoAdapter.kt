/*
 * Fills adapter_wp123_zhang_hao rows through ItemAdapter with each item's order and title, and
 * reports taps on gengDuoId to onAction with the key "more".
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context
import android.view.View
import cn.ms.pages.replica.R

class Wp123ZhangHaoAdapter(
    context: Context,
    items: List<Wp123ZhangHaoItem>,
    onItemClick: (Wp123ZhangHaoItem) -> Unit = {},
    onAction: (Wp123ZhangHaoItem, String) -> Unit = { _, _ -> }
) : ItemAdapter<Wp123ZhangHaoItem>(context, items, onItemClick, onAction) {
    override val layoutId = R.layout.adapter_wp123_zhang_hao

    override fun bind(holder: VH, item: Wp123ZhangHaoItem, position: Int) {
        holder.text(R.id.orderNoId).fillAlways(item.order)
        holder.text(R.id.titleId).fillAlways(item.title)
        // The safe call skips the listener when the view lookup gives null.
        holder.v<View>(R.id.gengDuoId)?.setOnClickListener { onAction(item, "more") }
    }
}
