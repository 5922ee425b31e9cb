/*
 * Backs a ListView with a fixed list of SourceRow. Each title is prefixed with a filled or hollow
 * circle by its enabled flag, and disabled rows are dimmed to 45% opacity.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import cn.ms.pages.replica.R

/** 书源列表适配器：已启用的 ●，停用的 ○ 且变淡。 */
class SourceAdapter(
    private val rows: List<PageContent.SourceRow>,
    private val activity: Activity,
) : BaseAdapter() {
    override fun getCount() = rows.size
    override fun getItem(position: Int) = rows[position]
    /**
     * Ids are plain positions, so they are not stable if rows change.
     */
    override fun getItemId(position: Int) = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Recycled views keep their previous alpha, which is why alpha is set for both enabled and
        // disabled rows below.
        val v = convertView ?: activity.layoutInflater.inflate(R.layout.adapter_ziyuan_item, parent, false)
        val r = rows[position]
        v.findViewById<TextView?>(R.id.titleTextId)?.text = (if (r.enabled) "● " else "○ ") + r.title
        v.alpha = if (r.enabled) 1f else 0.45f
        return v
    }
}
