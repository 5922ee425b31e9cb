/*
 * Binds BookItem rows into the search-item layout, relying on ItemAdapter for row reuse and
 * whole-row clicks. The more button reports ItemAction.MORE through onAction.
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context
import android.view.View
import cn.ms.pages.replica.R

class HistoryAdapter(
    context: Context,
    items: List<BookItem>,
    onItemClick: (BookItem) -> Unit = {},
    onAction: (BookItem, String) -> Unit = { _, _ -> }
) : ItemAdapter<BookItem>(context, items, onItemClick, onAction) {

    override val layoutId: Int = R.layout.adapter_search_item

    override fun bind(holder: VH, item: BookItem, position: Int) {
        Covers.load(holder.image(R.id.cover_path), item.cover)
        holder.text(R.id.zhuiGengTeId).showIf(item.isUpdate)
        holder.text(R.id.zhiDingId).showIf(item.isTop)
        holder.text(R.id.title).fillAlways(item.title)
        holder.text(R.id.tracks).fill(item.tracks)
        // The boolean isSerial picks one of two fixed labels instead of reading a text field.
        holder.text(R.id.isSerial).fillAlways(if (item.isSerial) "连载" else "完结")
        holder.text(R.id.core).fill(item.core)
        holder.text(R.id.zhuBo).fill(item.narrator)
        // Given a constant false here and on the new-chapter view, so item data never affects
        // them.
        holder.text(R.id.shortIntro).showIf(false)
        // Saved progress wins, and lastChapter is used only when progress is null.
        holder.text(R.id.shangCiJiLuId).fill(item.progress ?: item.lastChapter)
        holder.text(R.id.xinZhangJieId).showIf(false)
        // The safe call sets no listener when the layout lacks this view.
        holder.v<View>(R.id.gengDuoId)?.setOnClickListener { onAction(item, ItemAction.MORE) }
    }
}
