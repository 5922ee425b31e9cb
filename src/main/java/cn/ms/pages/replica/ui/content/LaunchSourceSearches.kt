/*
 * Starts one child coroutine per book source in the receiver scope; every child shares the same
 * hits list and done counter.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.view.View
import cn.ms.pages.replica.feature.source.BookSource
import cn.ms.pages.replica.feature.source.SearchItem
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 为每个书源各启动一个搜索协程 */
internal fun CoroutineScope.launchSourceSearches(
    sources: List<BookSource>,
    hits: MutableList<SearchItem>,
    done: AtomicInteger,
    keyword: String,
    activity: Activity,
    root: View,
) {
    // An empty source list launches nothing, so the caller's scope finishes immediately.
    sources.forEach { src ->
        launch {
            searchSource(src, hits, done, keyword, activity, root)
        }
    }
}
