/*
 * Opens the album page for a remote download row. The row's negative ID is mapped to a cache key,
 * and the book with that key is looked up among the remote recents. The book is then handed over
 * through RemoteBridge.pending before ActivityZhuanJi starts. Rows with non-negative IDs are
 * ignored.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import cn.ms.pages.replica.feature.source.RemoteBridge
import cn.ms.pages.replica.feature.source.RemoteCache
import cn.ms.pages.replica.feature.source.RemoteRecents
import cn.ms.pages.replica.pages.ActivityZhuanJi
import cn.ms.pages.replica.ui.adapter.DownloadItem

/** 下载任务点击：远程任务(ID 负数)跳专辑页；本地任务不处理。 */
internal class DownloadItemClick(
    private val remoteKeys: List<String>,
    private val activity: Activity,
) : (DownloadItem) -> Unit {
    override fun invoke(item: DownloadItem) {
        if (item.id < 0L) {
            // Uses the same -(index+1) encoding as the delete action, so id -2 maps to
            // remoteKeys[1].
            val key = remoteKeys.getOrNull((-item.id).toInt() - 1)
            val book = RemoteRecents.list(activity).firstOrNull { RemoteCache.key(it.book) == key }?.book
            if (book == null) {
                Toast.makeText(activity, "「${item.title}」缺少目录快照，请重新搜一次", Toast.LENGTH_SHORT).show()
                return
            }
            RemoteBridge.pending = book
            activity.startActivity(Intent(activity, ActivityZhuanJi::class.java))
        }
    }
}
