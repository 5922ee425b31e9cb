/*
 * Binds each BeijingItem's image and title into the adapter_beijing row; the click callback, a
 * no-op by default, passes through to ItemAdapter unchanged.
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context
import cn.ms.pages.replica.R

class BeijingAdapter(
    context: Context,
    items: List<BeijingItem>,
    onItemClick: (BeijingItem) -> Unit = {}
) : ItemAdapter<BeijingItem>(context, items, onItemClick) {

    override val layoutId = R.layout.adapter_beijing

    override fun bind(holder: VH, item: BeijingItem, position: Int) {
        Covers.load(holder.image(R.id.tuPianImageId), item.image)

        holder.text(R.id.title).fillAlways(item.title)

        // 根据是否选中设置不同的透明度
        holder.root.alpha = if (item.selected) 1f else 0.72f
    }
}
