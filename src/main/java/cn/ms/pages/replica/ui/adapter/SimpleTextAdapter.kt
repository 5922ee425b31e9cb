/*
 * Binds each TextItem's text into R.id.titleTextId. layoutId is a constructor parameter defaulting
 * to adapter_ziyuan_item, so callers may pass another layout holding that id.
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context
import cn.ms.pages.replica.R

/** 可复用最小列表 Adapter：绑定 R.id.titleTextId。*/
class SimpleTextAdapter(
    context: Context,
    items: List<TextItem>,
    override val layoutId: Int = R.layout.adapter_ziyuan_item,
    onItemClick: (TextItem) -> Unit = {}
) : ItemAdapter<TextItem>(context, items, onItemClick) {
    override fun bind(holder: VH, item: TextItem, position: Int) {
        holder.text(R.id.titleTextId).fillAlways(item.text)
    }
}
