package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import cn.ms.pages.replica.R
import cn.ms.pages.replica.data.ServiceLocator
import cn.ms.pages.replica.data.db.BookEntity
import cn.ms.pages.replica.data.db.DownloadEntity
import cn.ms.pages.replica.feature.source.RemoteCache
import cn.ms.pages.replica.feature.source.RemoteRecents
import cn.ms.pages.replica.ui.adapter.DownloadAdapter
import cn.ms.pages.replica.ui.adapter.DownloadItem
import cn.ms.pages.replica.ui.adapter.JiLuDeleteAdapter
import cn.ms.pages.replica.ui.adapter.YinYueAdapter
import cn.ms.pages.replica.ui.adapter.YinYueItem
import cn.ms.pages.replica.ui.behavior.PageActions
import cn.ms.pages.replica.ui.behavior.ScanActions
import java.io.File

object PageContent {

    private fun loadLocalMusic(a: Context): LocalMusicPayload {
        val exts = setOf("mp3", "m4a", "aac", "wav", "ogg", "flac")
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.CHINA)
        val all = musicDirs(a).flatMap { it.listFiles()?.toList().orEmpty() }
            .filter { it.isFile && it.extension.lowercase() in exts }
            .let { list ->
                when (PageActions.sortModeInt(a)) {
                    // Mode 1 sorts oldest first and mode 2 sorts by name Z to A. Any other mode
                    // sorts newest first.
                    1 -> list.sortedBy { it.lastModified() }
                    2 -> list.sortedByDescending { it.name.lowercase() }
                    else -> list.sortedByDescending { it.lastModified() }
                }
            }
        val items = all.map {
            YinYueItem(
                it.absolutePath.hashCode().toLong(),
                it.name,
                fmt.format(java.util.Date(it.lastModified())),
                bytesText(it.length()),
                null,
            )
        }
        // With several music folders, this is the folder of whichever file sorts first. It is null
        // when no audio was found.
        return LocalMusicPayload(items, all.firstOrNull()?.parentFile)
    }

    private fun applyLocalMusic(a: Activity, root: View, data: Any?) {
        val p = data as LocalMusicPayload
        root.findViewById<ListView>(R.id.albumListId)?.setAdapter(
            YinYueAdapter(
                a,
                p.items,
                { ch -> ActivityCaoZuo.launchDel(a, 1, ch.id) },
                { _, i -> ActivityCaoZuo.launchEdit(a, 1, i) },
            ),
        )
        root.findViewById<TextView>(R.id.wjjTextId)?.text = if (p.items.isEmpty()) {
            "把音频放进 ${p.dir ?: "应用目录"} 就会出现在这里"
        } else "共 ${p.items.size} 个音频 · ${p.dir ?: "应用目录"}"
    }

    private fun applySaoMaErWei(a: Activity, root: View, data: Any?) {
        // Data that is null or not a String shows the empty state.
        val text = data as? String ?: ""
        val er = root.findViewById<ImageView>(R.id.erWeiMaId)
        val tv = root.findViewById<TextView>(R.id.textId)
        val title = root.findViewById<TextView>(R.id.boSearchTitleId)
        if (text.isBlank()) {
            title?.text = "扫码结果"
            tv?.text = "还没有扫描记录。点「相册」选一张带二维码的图，或点「扫码」重新识别。"
            er?.setImageBitmap(null)
        } else {
            title?.text = if (ScanActions.looksLikeUrl(text)) "扫码结果 · 网址" else "扫码结果"
            tv?.text = text
            er?.setImageBitmap(ScanActions.encode(text))
            root.findViewById<android.view.View>(R.id.baoCunId)?.visibility = android.view.View.VISIBLE
        }
        root.findViewById<android.view.View>(R.id.baoCunId)?.setOnClickListener {
            // The save button may run with no scan. In that case a placeholder text is encoded so
            // a QR image can still be saved.
            val bmp = ScanActions.encode(text.ifBlank { "飞鸟听书 复刻版" })
            val msg = if (bmp == null) "生成二维码失败" else ScanActions.saveBitmap(a, bmp)
            Toast.makeText(a, msg, Toast.LENGTH_SHORT).show()
        }
        root.findViewById<android.view.View>(R.id.textId)?.setOnClickListener {
            ScanActions.pickImage(a)
        }
        tv?.setOnLongClickListener {
            if (ScanActions.looksLikeUrl(text)) {
                a.startActivity(android.content.Intent(a, cn.ms.pages.replica.pages.ActivityLiuLanX5::class.java).putExtra("url", text))
                true
            } else false
        }
    }

    private fun bytesText(bytes: Long): String = when {
        // Uses the default locale, so the decimal separator can vary. 1536 gives "1.5 KB" and
        // 1048576 gives "1.0 MB".
        bytes >= 1024 * 1024 -> String.format("%.1f MB", bytes / 1024.0 / 1024)
        bytes >= 1024 -> String.format("%.1f KB", bytes / 1024.0)
        else -> "$bytes B"
    }

    internal fun loadDownloads(a: Context) = ServiceLocator.downloads(a).allSync()

    internal fun applyDownloads(a: Activity, root: View, data: Any?) {
        @Suppress("UNCHECKED_CAST")
        val list = data as List<DownloadEntity>
        val fmt = java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.CHINA)
        val recents = RemoteRecents.list(a)
        // Keys should match the folder names under remote_cache. If two recents share a key, the
        // later one's name wins.
        val nameByKey = recents.associate { RemoteCache.key(it.book) to it.book.name }
        val remoteRoot = File(a.filesDir, "remote_cache")
        val remoteKeys = remoteRoot.listFiles()?.filter { it.isDirectory }?.map { it.name }.orEmpty()
        val remote = remoteKeys.mapNotNull { key ->
                val dir = File(remoteRoot, key)
                val files = dir.listFiles()?.filter { it.isFile && it.length() > 0 }.orEmpty()
                // A folder with no non-empty files is left out of the list entirely.
                if (files.isEmpty()) return@mapNotNull null
                val size = files.sumOf { it.length() }
                // Remote cache entries use negative ids derived from their key index.
                DownloadItem(
                    id = -(remoteKeys.indexOf(key) + 1L),
                    name = nameByKey[key] ?: "远程书 · $key",
                    hint = "书源缓存 · ${files.size} 章",
                    timeText = "${files.size} 章",
                    sizeText = DataMap.bytes(size),
                )
            }
        val tasks = list.map {
            // Appends the task's last update time to its existing hint, for example "... · 03-14
            // 09:05".
            DataMap.toDownloadItem(it).copy(hint = "${DataMap.toDownloadItem(it).hint} · ${fmt.format(java.util.Date(it.updatedAt))}")
        }
        val items = remote + tasks
        root.findViewById<ListView>(R.id.listId)?.setAdapter(
            DownloadAdapter(a, items,
                { item ->
                    val index = (-(item.id + 1)).toInt()
                    if (index in remoteKeys.indices) {
                        a.startActivity(android.content.Intent(a, ActivityBoBao::class.java).putExtra("remoteCacheIndex", index))
                    } else {
                        ActivityCaoZuo.launchPlayPath(a, item.id == -1L, item.id, "", item.name)
                    }
                },
                { item, _ ->
                    val index = (-(item.id + 1)).toInt()
                    if (index in remoteKeys.indices) {
                        val wiped = RemoteDownloadCache.clearSource(a, remoteKeys[index])
                        // The toast and recreate are posted to the view's queue, so they run after
                        // the cache clear returns. Recreating reloads the list from disk.
                        root.post {
                            android.widget.Toast.makeText(a, "已清缓存:$wiped 章", android.widget.Toast.LENGTH_SHORT).show()
                            a.recreate()
                        }
                    } else {
                        ActivityCaoZuo.launchDel(a, 0, item.id)
                        root.findViewById<TextView>(R.id.tiShiId)?.text = "当前没有后台任务 · 下载写入断点后会自动切到 Room 后台"
                    }
                },
            ),
        )
        root.findViewById<TextView>(R.id.tiShiId)?.text =
            "共 ${items.size} 项 · 远程缓存 ${remote.size} 本 / 任务 ${tasks.size} 条"
    }

    private fun loadHistoryDelete(a: Context): List<BookEntity> {
        val hist = ServiceLocator.histories(a).recentSync(50).map { it.book }
        // Up to 50 recent history books. When history is empty, it falls back to the first 10
        // stored books.
        return hist.ifEmpty { ServiceLocator.books(a).allSync().take(10) }
    }

    private fun applyHistoryDelete(a: Activity, root: View, data: Any?) {
        @Suppress("UNCHECKED_CAST")
        val list = data as List<cn.ms.pages.replica.data.db.BookEntity>
        root.findViewById<ListView>(R.id.listId)?.setAdapter(
            JiLuDeleteAdapter(a, list.map { DataMap.toJiLuDeleteItem(it) }),
        )
    }
}
