/*
 * Binds each JingHuaItem into the adapter_jing_hua_guan_li layout: title, rule, remark and the
 * checked mark. Taps on three child views go to onAction with a fixed action string: "select",
 * "edit" or "delete".
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context
import android.view.View
import cn.ms.pages.replica.R

/** 精华管理独立 Adapter，继承 ItemAdapter，负责 adapter_jing_hua_guan_li.xml 的完整 bind/click 逻辑。*/
class JingHuaAdapter(
    context: Context,
    items: List<JingHuaItem>,
    onItemClick: (JingHuaItem) -> Unit = {},
    onAction: (JingHuaItem, action: String) -> Unit = { _, _ -> }
) : ItemAdapter<JingHuaItem>(context, items, onItemClick, onAction) {
    override val layoutId: Int = R.layout.adapter_jing_hua_guan_li

    override fun bind(holder: VH, item: JingHuaItem, position: Int) {
        holder.image(R.id.xuanZhongId).checkedMark(item.checked)
        holder.text(R.id.titleId).fillAlways(item.title)
        holder.text(R.id.text1Id).fill(item.rule)
        holder.text(R.id.text2Id).fill(item.remark)
        // Listeners are set again on every bind, so a recycled row reports the item it now shows.
        // If a lookup returns null, that action gets no listener.
        holder.v<View>(R.id.zuoBianId)?.setOnClickListener { onAction(item, "select") }
        holder.v<View>(R.id.bianJiId)?.setOnClickListener { onAction(item, "edit") }
        holder.v<View>(R.id.deleteId)?.setOnClickListener { onAction(item, "delete") }
    }
}
