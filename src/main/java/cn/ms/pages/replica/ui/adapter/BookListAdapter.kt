/*
 * Binds each BookItem to a search-result row: the cover goes through Covers.load, update and top
 * badges and the title are set, and rich then picks one of two layouts for the text fields. In
 * rich mode the tracks field carries one combined line and the separate status, core and narrator
 * fields get empty strings. Otherwise each field receives its own value. The intro is filled when
 * showIntro or rich is set, and the "more" button reports the item through onAction.
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context
import android.view.View

import androidx.core.content.ContextCompat

import cn.ms.pages.replica.R

/**
 * 通用书单适配器：以 adapter_search_item 布局显示 [BookItem] 列表行。
 *
 * - [showIntro]：是否显示简介；
 * - 「更多」按钮通过 onAction 回调，动作为 "more"。
 */
open class BookListAdapter(
    context: Context,
    items: List<BookItem>,
    private val showIntro: Boolean = false,
    /** 富样式：标题绿色，曲目栏拼接连载状态、标题与主播，清空状态/核心/主播栏，并显示简介。 */
    private val rich: Boolean = false,
    onItemClick: (BookItem) -> Unit = {},
    onAction: (BookItem, String) -> Unit = { _, _ -> }
) : ItemAdapter<BookItem>(context, items, onItemClick, onAction) {

    override val layoutId get() = R.layout.adapter_search_item

    override fun bind(holder: VH, item: BookItem, position: Int) {
        Covers.load(holder.image(R.id.cover_path), item.cover)
        holder.text(R.id.zhuiGengTeId).showIf(item.isUpdate)
        holder.text(R.id.zhiDingId).showIf(item.isTop)
        holder.text(R.id.title).fillAlways(item.title)
        if (rich) {
            holder.text(R.id.title)?.setTextColor(ContextCompat.getColor(context, R.color.lvSeCss))
            // Example: tracks "12", isSerial true, title "A" and narrator "B" give "12连载-A&B&".
            holder.text(R.id.tracks).fillAlways(
                "${item.tracks}${if (item.isSerial) "连载-" else "完结-"}${item.title}&${item.narrator}&"
            )
            holder.text(R.id.isSerial).fill("")
            holder.text(R.id.core).fill("")
            holder.text(R.id.zhuBo).fill("")
        } else {
            holder.text(R.id.tracks).fill(item.tracks)
            holder.text(R.id.isSerial).fillAlways(if (item.isSerial) "连载" else "完结")
            holder.text(R.id.core).fill(item.core)
            holder.text(R.id.zhuBo).fill(item.narrator)
        }
        holder.text(R.id.shortIntro).fillIf(showIntro || rich, item.intro)
        holder.text(R.id.shangCiJiLuId).fill(item.lastChapter)
        // The new-chapter marker gets false for every row, whatever the item holds.
        holder.text(R.id.xinZhangJieId).showIf(false)
        // The listener is set again on each bind, so a reused row reports the item it currently
        // shows.
        holder.v<View>(R.id.gengDuoId)?.setOnClickListener { onAction(item, "more") }
    }
}
