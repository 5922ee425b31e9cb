/*
 * Searches every source concurrently, waits until all of them finish, then shows a summary on the
 * main thread.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.view.View
import cn.ms.pages.replica.feature.source.BookSource
import cn.ms.pages.replica.feature.source.SearchItem
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** 向全部书源并发搜索，再把命中结果刷回界面 */
suspend fun searchRemote(
    sources: List<BookSource>,
    hits: MutableList<SearchItem>,
    done: AtomicInteger,
    keyword: String,
    activity: Activity,
    root: View
) {
    // coroutineScope suspends until every launched child ends, so the summary counts all hits; if
    // a child throws, the others are cancelled and the summary is skipped.
    coroutineScope {
        launchSourceSearches(sources, hits, done, keyword, activity, root)
    }
    withContext(Dispatchers.Main) {
        showSearchResult(activity, hits, sources, keyword)
    }
}
