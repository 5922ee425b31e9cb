/*
 * A generic BaseAdapter base class: subclasses give a layout id and a bind function. getView
 * reuses or inflates a row, binds it and attaches the item-click callback. submit swaps the whole
 * list and triggers a redraw.
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

abstract class ItemAdapter<T>(
    protected val context: Context,
    items: List<T>,
    protected val onItemClick: (T) -> Unit = {},
    protected val onAction: (T, String) -> Unit = { _, _ -> }
) : BaseAdapter() {

    var items: List<T> = items
        private set

    abstract val layoutId: Int

    abstract fun bind(holder: VH, item: T, position: Int)

    fun submit(newItems: List<T>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): T = items[position]
    // Ids are positions, so an item's id changes when submit reorders the list.
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: VH
        // A recycled view is reused only if its tag is a VH; otherwise a fresh view is inflated
        // and tagged.
        if (convertView != null && convertView.tag is VH) {
            view = convertView
            holder = convertView.tag as VH
        } else {
            // Uses the parent's context, falling back to the constructor's when parent is null.
            view = LayoutInflater.from(parent?.context ?: context)
                .inflate(layoutId, parent, false)
            holder = VH(view)
            view.tag = holder
        }
        val item = items[position]
        bind(holder, item, position)
        // The listener is reset on every bind, so a recycled row reports its current item, not an
        // earlier one.
        view.setOnClickListener { onItemClick(item) }
        return view
    }
}
