/*
 * Deletes remote download caches: rows with negative IDs are mapped to a cache key, that cache is
 * cleared and the list reloaded. Other rows only get a toast, and actions other than "delete" do
 * nothing.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.view.View
import android.widget.Toast
import cn.ms.pages.replica.feature.source.RemoteCache
import cn.ms.pages.replica.ui.adapter.DownloadItem

/** 删除远程下载缓存；本地任务的删除请去「专辑下载」页操作 */
internal class DownloadDeleteAction(
    private val remoteKeys: List<String>,
    private val activity: Activity,
    private val root: View,
) : (DownloadItem, String) -> Unit {
    override fun invoke(item: DownloadItem, action: String) {
        when {
            action == "delete" && item.id < 0L -> {
                // IDs encode -(index+1), so id -1 reads remoteKeys[0]. An out-of-range index gives
                // null, and nothing happens.
                val key = remoteKeys.getOrNull((-item.id).toInt() - 1)
                if (key != null) {
                    val n = RemoteCache.clear(activity, key)
                    Toast.makeText(activity, "已清理「${item.title}」$n 章缓存", Toast.LENGTH_SHORT).show()
                    // Reloads the downloads so the list reflects the cleared cache.
                    PageContent.applyDownloads(activity, root, PageContent.loadDownloads(activity))
                }
            }
            action == "delete" -> Toast.makeText(activity, "任务记录删除请到「专辑下载」页", Toast.LENGTH_SHORT).show()
        }
    }
}
