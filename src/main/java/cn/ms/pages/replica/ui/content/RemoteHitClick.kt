/*
 * Click handler for remote search results shown as BookItems. Each item's id encodes its position
 * as -(index+1), so the handler decodes the index, looks up the matching SearchItem and opens it
 * through PageContent.openRemote.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import cn.ms.pages.replica.feature.source.SearchItem
import cn.ms.pages.replica.ui.adapter.BookItem

/** 远程搜索结果点击：条目 id = -(下标+1)，还原成命中项后交给 [PageContent.openRemote]。 */
class RemoteHitClick(
    private val hits: List<SearchItem>,
    private val activity: Activity,
) : (BookItem) -> Unit {
    override fun invoke(item: BookItem) {
        // An id of -1 gives index 0, and -3 gives index 2. An id of 0 or more gives a negative
        // index, and getOrNull returns null for it and for any index out of range, so the click is
        // ignored.
        val hit = hits.getOrNull((-item.id).toInt() - 1) ?: return
        PageContent.openRemote(activity, hit)
    }
}
