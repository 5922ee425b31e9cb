/*
 * Binds JiLuDeleteItem rows with a selection mark. Tapping the mark reports ItemAction.SELECT
 * through onAction, while a tap elsewhere on the row goes to onItemClick through the base adapter.
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context
import cn.ms.pages.replica.R

class JiLuDeleteAdapter(
    context: Context,
    items: List<JiLuDeleteItem>,
    onItemClick: (JiLuDeleteItem) -> Unit = {},
    onAction: (JiLuDeleteItem, String) -> Unit = { _, _ -> }
) : ItemAdapter<JiLuDeleteItem>(context, items, onItemClick, onAction) {

    override val layoutId: Int = R.layout.adapter_ji_lu_delete

    override fun bind(holder: VH, item: JiLuDeleteItem, position: Int) {
        Covers.load(holder.image(R.id.cover_path), item.cover)
        // The adapter never flips checked itself; the mark shows the value of the item being
        // bound.
        holder.image(R.id.xuanZhongId).checkedMark(item.checked)
        holder.text(R.id.title).fillAlways(item.title)
        holder.text(R.id.tracks).fill(item.tracks)
        holder.text(R.id.isSerial).fillAlways(if (item.isSerial) "连载" else "完结")
        holder.text(R.id.core).fill(item.core)
        holder.text(R.id.zhuBo).fill(item.narrator)
        holder.image(R.id.xuanZhongId)?.setOnClickListener { onAction(item, ItemAction.SELECT) }
    }
}
