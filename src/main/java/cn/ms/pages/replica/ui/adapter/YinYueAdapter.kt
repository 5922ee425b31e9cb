/*
 * Binds each YinYueItem into the adapter_yinyue row: cover image, title, date, cache text and a
 * checked mark, with taps on the selection area sent to onAction.
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context
import android.view.View
import cn.ms.pages.replica.R

class YinYueAdapter(
    context: Context,
    items: List<YinYueItem>,
    onItemClick: (YinYueItem) -> Unit = {},
    onAction: (YinYueItem, String) -> Unit = {_,_->}
) : ItemAdapter<YinYueItem>(context, items, onItemClick, onAction) {
    override val layoutId: Int = R.layout.adapter_yinyue
    override fun bind(holder: VH, item: YinYueItem, position: Int) {
        Covers.loadOrKeepIcon(holder.image(R.id.tuPianImageId), item.icon)
        holder.text(R.id.titleId).fillAlways(item.title)
        holder.text(R.id.riQiSc).fill(item.date)
        holder.text(R.id.huanCunStr).fill(item.cache)
        holder.image(R.id.xuanZhongId).checkedMark(item.checked)
        // Taps here send this row's item with "select" to onAction rather than onItemClick, and
        // each bind replaces the listener so it refers to the current item.
        holder.v<View>(R.id.xuanZhongLinearId)?.setOnClickListener { onAction(item, "select") }
    }
}
