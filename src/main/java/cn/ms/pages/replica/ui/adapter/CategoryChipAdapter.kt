/*
 * Renders each CategoryItem name as a chip, and the selected flag picks the title colour.
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context

import cn.ms.pages.replica.R

/** 推荐类目芯片适配器，选中项标题显示为绿色。 */
class CategoryChipAdapter(
    context: Context,
    items: List<CategoryItem>,
    onItemClick: (CategoryItem) -> Unit = {}
) : ItemAdapter<CategoryItem>(context, items, onItemClick) {

    override val layoutId get() = R.layout.adapter_tuijian_leimu

    override fun bind(holder: VH, item: CategoryItem, position: Int) {
        val label = holder.text(R.id.title)
        label?.fillAlways(item.name)
        // Both branches set a colour, so a reused chip never keeps the previous item's colour.
        label?.setTextColor(
            if (item.selected) context.getColor(R.color.lvSeCss) else context.getColor(R.color.heiSeCss)
        )
    }
}
