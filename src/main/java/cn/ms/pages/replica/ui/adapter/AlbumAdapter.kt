/*
 * Binds one album episode row. Order and title always show, and a non-empty progress switches the
 * row to its downloading state. The download and delete icons report through onAction.
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context
import cn.ms.pages.replica.R

class AlbumAdapter(
    context: Context, items: List<AlbumItem>,
    onItemClick: (AlbumItem) -> Unit = {},
    onAction: (AlbumItem, String) -> Unit = { _, _ -> },
) : ItemAdapter<AlbumItem>(context, items, onItemClick, onAction) {

    override val layoutId = R.layout.adapter_albuml_item

    override fun bind(holder: VH, item: AlbumItem, position: Int) {
        // 有进度=下载中(显进度,隐藏下载图标);无进度=可下载(显下载图标)。
        holder.text(R.id.orderNo).fillAlways(item.order)
        holder.text(R.id.title).fillAlways(item.title)
        holder.text(R.id.shuXingId).fill(item.attr)
        // Example: a progress of "45%" shows the progress text and hides the download icon, while
        // null or "" hides the text and shows the icon.
        val downloading = !item.progress.isNullOrEmpty()
        holder.text(R.id.jinDuTextId).fillIf(downloading, item.progress)
        holder.image(R.id.xiaZaiImageId)?.showIf(!downloading)
        // The delete icon is visible only for downloaded items.
        holder.image(R.id.deleteImageId)?.showIf(item.downloaded)
        holder.image(R.id.xiaZaiImageId)?.setOnClickListener { onAction(item, "download") }
        holder.image(R.id.deleteImageId)?.setOnClickListener { onAction(item, "delete") }
    }
}
