/*
 * Fills each adapter_bizhi_item row with a BiZhiItem's cover and title; the optional click
 * callback, a no-op by default, goes to ItemAdapter.
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context
import cn.ms.pages.replica.R

class BiZhiAdapter(
    context: Context,
    items: List<BiZhiItem>,
    onItemClick: (BiZhiItem) -> Unit = {}
) : ItemAdapter<BiZhiItem>(context, items, onItemClick) {

    override val layoutId = R.layout.adapter_bizhi_item

    override fun bind(holder: VH, item: BiZhiItem, position: Int) {
        Covers.load(holder.image(R.id.cover_path), item.cover)

        holder.text(R.id.title).fillAlways(item.title)
    }
}
