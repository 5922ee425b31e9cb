/*
 * Renders chapter titles into the row layout passed as layoutId, which defaults to
 * adapter_kanshu_bd_fenzhang. The chosen layout is expected to hold a title view. Free chapters
 * get the grey colour.
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context

import cn.ms.pages.replica.R

/**
 * 通用章节列表适配器，默认布局为 adapter_kanshu_bd_fenzhang。
 *
 * 通过 [layoutId] 指定具体章节条目布局，标题 `title`，免费章节标题显示为灰色。
 */
class ChapterAdapter(
    context: Context,
    items: List<ChapterItem>,
    override val layoutId: Int = R.layout.adapter_kanshu_bd_fenzhang,
    onItemClick: (ChapterItem) -> Unit = {}
) : ItemAdapter<ChapterItem>(context, items, onItemClick) {

    override fun bind(holder: VH, item: ChapterItem, position: Int) {
        val label = holder.text(R.id.title)
        label?.fillAlways(item.title)
        // Every bind sets a colour, grey for free chapters and black for the rest.
        label?.setTextColor(
            if (item.free) context.getColor(R.color.huiSeCss) else context.getColor(R.color.heiSeCss)
        )
    }
}
