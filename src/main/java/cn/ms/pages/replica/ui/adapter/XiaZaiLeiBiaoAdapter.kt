/*
 * Fills adapter_xiazai_leibiao rows through ItemAdapter with a check mark, title and size, and
 * sends taps on two views to onAction as "select" or "delete".
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context
import android.view.View
import cn.ms.pages.replica.R

class XiaZaiLeiBiaoAdapter(
    context: Context,
    items: List<XiaZaiLeiBiaoItem>,
    onItemClick: (XiaZaiLeiBiaoItem) -> Unit = {},
    onAction: (XiaZaiLeiBiaoItem, String) -> Unit = { _, _ -> }
) : ItemAdapter<XiaZaiLeiBiaoItem>(context, items, onItemClick, onAction) {
    override val layoutId = R.layout.adapter_xiazai_leibiao

    override fun bind(holder: VH, item: XiaZaiLeiBiaoItem, position: Int) {
        holder.image(R.id.xuanZhongId).checkedMark(item.checked)
        holder.text(R.id.title).fillAlways(item.title)
        holder.text(R.id.daXiaoId).fill(item.size)
        // The listeners never change item, so onAction must handle selection or removal; a missing
        // view gets no listener.
        holder.v<View>(R.id.zuoBianId)?.setOnClickListener { onAction(item, "select") }
        holder.v<View>(R.id.deleteImageId)?.setOnClickListener { onAction(item, "delete") }
    }
}
