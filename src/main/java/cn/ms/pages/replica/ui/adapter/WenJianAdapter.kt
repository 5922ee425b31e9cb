/*
 * Fills each WenJianItem into a file row and also hands the extra onAction callback to
 * ItemAdapter. The selection area reports the item with the action string "select", apart from
 * onItemClick.
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context
import android.view.View
import cn.ms.pages.replica.R

/** 文件管理列表项：图标 + 标题 + 日期 + 路径 + 选中标记。 */
class WenJianAdapter(context: Context, items: List<WenJianItem>, onItemClick: (WenJianItem) -> Unit = {},
                     onAction: (WenJianItem, String) -> Unit = { _, _ -> }) :
    ItemAdapter<WenJianItem>(context, items, onItemClick, onAction) {
    override val layoutId = R.layout.adapter_wen_jian_guan_li
    override fun bind(holder: VH, item: WenJianItem, position: Int) {
        Covers.loadOrKeepIcon(holder.image(R.id.tuPianImageId), item.icon)
        holder.text(R.id.titleId).fillAlways(item.title)
        holder.text(R.id.riQiSc).fill(item.date)
        holder.text(R.id.weiZhiId).fill(item.path)
        holder.image(R.id.xuanZhongId).checkedMark(item.checked)     // 选中标记
        // The listener is set again on each bind, so a reused row reports its current item. If the
        // view is missing, no listener is set.
        holder.v<View>(R.id.xuanZhongLinearId)?.setOnClickListener { onAction(item, "select") }
    }
}
