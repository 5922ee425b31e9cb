/*
 * Shows a short toast with the total hits from all sources, or says that no source matched the
 * keyword.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.widget.Toast
import cn.ms.pages.replica.feature.source.BookSource
import cn.ms.pages.replica.feature.source.SearchItem

internal fun showSearchResult(
    activity: Activity,
    hits: MutableList<SearchItem>,
    sources: List<BookSource>,
    keyword: String,
) {
    // Skips the toast if the activity is closing, since the search can outlive it.
    if (activity.isFinishing || activity.isDestroyed) return
    val total = synchronized(hits) { hits.size }
    val msg = if (total == 0) {
        "已问过 ${sources.size} 个书源，都没搜到「$keyword」"
    } else {
        "书源命中 $total 条（来自 ${sources.size} 个源）"
    }
    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
}
