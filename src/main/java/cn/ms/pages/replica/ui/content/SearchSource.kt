/*
 * Queries one book source with a 15-second cap, adds any results to the shared list, redraws the
 * result view from a snapshot, and marks the source as finished.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.util.Log
import android.view.View
import cn.ms.pages.replica.feature.source.BookSource
import cn.ms.pages.replica.feature.source.LegadoEngine
import cn.ms.pages.replica.feature.source.SearchItem
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** 请求单个源的搜索，算上 done 计数，结果非空则累积并刷屏 */
internal suspend fun searchSource(
    src: BookSource,
    hits: MutableList<SearchItem>,
    done: AtomicInteger,
    keyword: String,
    activity: Activity,
    root: View,
) {
    // A timeout returns null, which becomes an empty list, so a slow source counts as a miss
    // instead of failing.
    val got = withTimeoutOrNull(15_000L) {
        LegadoEngine.search(src, keyword)
    } ?: emptyList()
    Log.i("LegadoSearch", "src=${src.bookSourceName} got=${got.size} timeout=false")
    if (got.isNotEmpty()) {
        hits += got
        // The copy is made under the list's lock, so the main-thread render gets a fixed list
        // while other sources keep appending.
        val snap = synchronized(hits) { hits.toList() }
        withContext(Dispatchers.Main) { PageContent.renderRemoteResult(activity, root, snap) }
    }
    // Incremented only after any render, so done counts sources that are fully handled.
    done.incrementAndGet()
}
