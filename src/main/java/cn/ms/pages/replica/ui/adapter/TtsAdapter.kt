/*
 * Fills each TtsItem's order and title into the row's two text views, and passes the click
 * callback on to ItemAdapter.
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context
import cn.ms.pages.replica.R

/** 音色列表项。 */
class TtsAdapter(context: Context, items: List<TtsItem>, onItemClick: (TtsItem) -> Unit = {}) :
    ItemAdapter<TtsItem>(context, items, onItemClick) {
    override val layoutId = R.layout.adapter_tts_item
    override fun bind(holder: VH, item: TtsItem, position: Int) {
        holder.text(R.id.xuHaoId).fillAlways(item.order)
        holder.text(R.id.textId).fillAlways(item.title)
    }
}
