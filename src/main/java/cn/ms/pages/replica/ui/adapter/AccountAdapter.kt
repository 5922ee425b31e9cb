/*
 * Binds one device row of the account list. The model always shows, while time and latest hide
 * when they are empty. The three buttons report "transfer", "disable" or "delete" to onAction.
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context
import android.widget.Button
import cn.ms.pages.replica.R

class AccountAdapter(
    context: Context, items: List<AccountItem>,
    onItemClick: (AccountItem) -> Unit = {},
    onAction: (AccountItem, String) -> Unit = { _, _ -> },
) : ItemAdapter<AccountItem>(context, items, onItemClick, onAction) {

    override val layoutId = R.layout.adapter_zhanghao_guanli

    override fun bind(holder: VH, item: AccountItem, position: Int) {
        // titleId 为设备型号——fillAlways 保证总是展示
        holder.text(R.id.titleId).fillAlways(item.model)
        holder.text(R.id.shiJianId).fill(item.time)
        holder.text(R.id.zuiJinId).fill(item.latest)
        holder.v<Button>(R.id.zhuanRangId)
            ?.setOnClickListener { onAction(item, "transfer") }
        holder.v<Button>(R.id.tiChuId)?.let {
            // The label shows the action to take: a disabled item offers 启用 and any other item
            // offers 禁用. Both labels send "disable", so the callback has to read item.disabled.
            it.text = if (item.disabled) "启用" else "禁用"
            it.setOnClickListener { onAction(item, "disable") }
        }
        holder.v<Button>(R.id.delZhangHaoId)
            ?.setOnClickListener { onAction(item, "delete") }
    }
}
