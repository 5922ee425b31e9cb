/*
 * Binds each DownloadItem to a download-manager row: the cover, title, hint, count and size.
 * Clicking the delete view reports the item with action "delete" through onAction.
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context
import android.view.View

import cn.ms.pages.replica.R

/** 下载任务列表（对应下载管理页的条目）。 */
class DownloadAdapter(
    context: Context,
    items: List<DownloadItem>,
    onItemClick: (DownloadItem) -> Unit = {},
    onAction: (DownloadItem, String) -> Unit = { _, _ -> }
) : ItemAdapter<DownloadItem>(context, items, onItemClick, onAction) {

    override val layoutId get() = R.layout.adapter_xiazai_guanli

    override fun bind(holder: VH, item: DownloadItem, position: Int) {
        Covers.load(holder.image(R.id.cover_path), item.cover)
        holder.text(R.id.titleId).fillAlways(item.title)
        holder.text(R.id.dianJiTextId).fill(item.hint)
        holder.text(R.id.geShuId).fill(item.count)
        holder.text(R.id.daXiaoId).fill(item.size)
        // The listener captures this bind's item, so a reused row reports its current item.
        holder.v<View>(R.id.deleteJiLuId)?.setOnClickListener { onAction(item, "delete") }
    }
}
