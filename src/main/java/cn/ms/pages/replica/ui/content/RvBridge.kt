/*
 * Lets a BaseAdapter serve as a RecyclerView adapter by reusing its getView for both creating and
 * binding rows. The item count comes from the delegate, and view types are ignored. Creation gets
 * a fresh view for position 0. Binding passes the holder's view back as convertView for the real
 * position, so the delegate's getView must refill a view it is given.
 */
package cn.ms.pages.replica.ui.content

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 把 BaseAdapter 直接当作 RecyclerView.Adapter 使用，
 * 渲染仍走同一套 getView 输出的视图。
 */
class RvBridge(private val delegate: BaseAdapter) :
    RecyclerView.Adapter<RvBridge.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // Position 0 is used only to produce a view, and onBindViewHolder later fills in the real
        // contents.
        val v = delegate.getView(0, null, parent)
        // 横向排布时改为自适应宽度，让内容按自然宽度展示。
        val rv = parent as? RecyclerView
        if (rv?.layoutManager is LinearLayoutManager &&
            (rv.layoutManager as LinearLayoutManager).orientation ==
            RecyclerView.HORIZONTAL
        ) {
            // Existing RecyclerView params keep their height. Any other params type is replaced by
            // new WRAP_CONTENT params.
            val lp = (v.layoutParams as? RecyclerView.LayoutParams)
                ?: RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT)
            lp.width = RecyclerView.LayoutParams.WRAP_CONTENT
            v.layoutParams = lp
        }
        return Holder(v)
    }

    override fun getItemCount(): Int = delegate.count

    /**
     * The parent is passed as null because the holder's view already exists and is reused.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        // 复用回收的 convertView
        delegate.getView(position, holder.itemView, null)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)
}
