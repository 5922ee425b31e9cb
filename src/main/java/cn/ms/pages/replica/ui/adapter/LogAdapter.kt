/*
 * Shows each LogItem's text in the adapter_log_item layout. onItemClick is passed to ItemAdapter
 * unchanged, and no action callback is supplied.
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context
import cn.ms.pages.replica.R

/** 日志列表 Adapter，继承 ItemAdapter，负责 adapter_log_item.xml。*/
class LogAdapter(
    context: Context,
    items: List<LogItem>,
    onItemClick: (LogItem) -> Unit = {}
) : ItemAdapter<LogItem>(context, items, onItemClick) {
    override val layoutId: Int = R.layout.adapter_log_item

    override fun bind(holder: VH, item: LogItem, position: Int) {
        holder.text(R.id.textId).fillAlways(item.text)
    }
}
