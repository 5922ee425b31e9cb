/*
 * Builds the offline-cache page for a book in one of two modes. Local mode writes chapter text to
 * files under the app's private files directory and tracks them in the download and chapter
 * repositories. Remote mode serves a pending remote book, handing chapters to RemoteDownloader and
 * reading cached state from RemoteCache by chapter position. In both modes, closures share a
 * selection set and rebuild the list adapter and progress label from storage after every change.
 * Bottom-bar buttons are found by their label text.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import cn.ms.pages.replica.R
import cn.ms.pages.replica.data.ServiceLocator
import cn.ms.pages.replica.data.db.DownloadEntity
import cn.ms.pages.replica.feature.source.BookSource
import cn.ms.pages.replica.feature.source.RemoteBridge
import cn.ms.pages.replica.feature.source.RemoteCache
import cn.ms.pages.replica.feature.source.RemoteDownloader
import cn.ms.pages.replica.feature.source.SourceStore
import cn.ms.pages.replica.ui.adapter.XiaZaiLeiBiaoAdapter
import cn.ms.pages.replica.ui.adapter.XiaZaiLeiBiaoItem
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 下载 · 离线缓存。区块 ID：
 * huanCunJinDuId=缓存进度，xuanJiButId=选集(N)，albumListId=章节清单。
 * 选集勾选 → 批量下载 / 批量删除 / 取消下载（底栏按钮按文字找）。
 * 下载真能落盘：把章节正文写到 app 私有目录，记进 download 表。
 */
object DownloadContent {

    /**
     * Resolves filesDir/downloads/<bookId>, so book 42 maps to files/downloads/42. It calls mkdirs
     * on every lookup, and the result of mkdirs is not checked.
     */
    private fun dirOf(activity: Activity, bookId: Long): File =
        File(File(activity.filesDir, "downloads"), bookId.toString()).apply { mkdirs() }

    /**
     * Chapter 7 of book 42 becomes files/downloads/42/7.txt. The book directory is created through
     * dirOf first.
     */
    private fun fileOf(activity: Activity, bookId: Long, chapterId: Long): File =
        File(dirOf(activity, bookId), "$chapterId.txt")

    /**
     * Uses 1024-based thresholds: 1536 gives "1.5 KB", 1048576 gives "1.0 MB", 500 gives "500 B".
     * Zero or negative sizes fall through to the not-cached label.
     */
    private fun human(bytes: Long): String = when {
        bytes >= 1024 * 1024 -> String.format("%.1f MB", bytes / 1024.0 / 1024.0)
        bytes >= 1024 -> String.format("%.1f KB", bytes / 1024.0)
        bytes > 0 -> "$bytes B"
        else -> "未缓存"
    }

    /**
     * DownloadHooks is cleared before anything else, so callbacks left by an earlier page never
     * survive. Only remote mode assigns them again.
     */
    fun apply(a: Activity, root: View, requestedBookId: Long) {
        DownloadHooks.clear()
        val rb = RemoteBridge.pending
        // Only a page opened without a book id (the remote entries) shows the pending remote book.
        if (rb != null && requestedBookId <= 0) {
            applyRemote(a, root, rb)
            return
        }
        val bookRepo = ServiceLocator.books(a)
        // 优先按传入的 id 找；找不到就退到最近更新的那本书
        val snapshotBook = bookRepo.findByIdSync(requestedBookId)
            ?: bookRepo.allSync().maxByOrNull { it.updatedAt }
        // Null only when the requested id is missing and the library has no books at all.
        if (snapshotBook == null) {
            Toast.makeText(a, "书库里还没有书，先导入或搜索一本", Toast.LENGTH_SHORT).show()
            return
        }
        val bookId = snapshotBook.id
        root.findViewById<TextView>(R.id.boSearchTitleId)?.text = snapshotBook.title

        val chaptersRepo = ServiceLocator.chapters(a)
        val downloadRepo = ServiceLocator.downloads(a)
        // The catalog is read once and stays fixed until the activity is recreated.
        val catalog = chaptersRepo.catalogSync(bookId)
        // Holds chapter ids shared by every closure below; it lives only as long as this apply
        // call's listeners.
        val selected = mutableSetOf<Long>()

        val listView = root.findViewById<ListView>(R.id.albumListId)
        val progress = root.findViewById<TextView>(R.id.huanCunJinDuId)
        val xuanJiBut = root.findViewById<TextView>(R.id.xuanJiButId)

        // 已下载完成（state == 2）的章节 → 字节数
        fun doneBytes(): Map<Long, Long> = downloadRepo.byBookSync(bookId)
            .filter { it.state == DownloadEntity.STATE_DONE }
            .associate { it.chapterId to it.bytes }

        // Shows the catalog size, not how many chapters are selected.
        fun paintSelectAll() { xuanJiBut?.text = "选集(${catalog.size})" }

        // Example: three finished chapters of 3072 bytes in total in a 10-chapter catalog read
        // "已缓存 3/10 章 · 3.0 KB".
        fun paintProgress() {
            val done = doneBytes()
            val total = done.values.sum()
            progress?.text = "已缓存 ${done.size}/${catalog.size} 章 · ${human(total)}"
        }

        // Rebuilds a fresh adapter from the catalog and the download table each time. It ends with
        // paintProgress, so every list repaint also refreshes the label.
        fun paintList() {
            val done = doneBytes()
            val items = catalog.map { ch ->
                val b = done[ch.id]
                XiaZaiLeiBiaoItem(
                    ch.id,
                    "第 ${ch.chapterIndex + 1} 章  ${ch.title}",
                    if (b != null) "已缓存 ${human(b)}" else "未缓存",
                    selected.contains(ch.id)
                )
            }
            // The first lambda handles a row tap; the trailing lambda receives an action string,
            // and only "select" and "delete" are acted on.
            listView?.adapter = XiaZaiLeiBiaoAdapter(a, items, { hit ->
                // 点条目：切换勾选
                if (!selected.remove(hit.id)) selected.add(hit.id)
                paintList()
                paintSelectAll()
            }) { hit, action ->
                if (action == "select") {
                    if (!selected.remove(hit.id)) selected.add(hit.id)
                    paintList()
                    paintSelectAll()
                } else if (action == "delete") {
                    // 单章删除：删文件 + 删记录 + 章节标回未下载
                    fileOf(a, bookId, hit.id).delete()
                    downloadRepo.deleteByChapterSync(hit.id)
                    chaptersRepo.setDownloadedSync(hit.id, false)
                    paintList()
                    paintProgress()
                    Toast.makeText(a, "已删除这一章的缓存", Toast.LENGTH_SHORT).show()
                }
            }
            paintProgress()
        }

        // 点「选集」→ 一键全选/取消全选。
        xuanJiBut?.setOnClickListener {
            // Equal sizes mean everything is selected, because the set only ever holds ids taken
            // from this catalog.
            if (selected.size == catalog.size) {
                selected.clear()
            } else {
                selected.clear()
                catalog.forEach { selected += it.id }
            }
            paintList()
        }

        paintList()
        paintSelectAll()

        // 批量下载：写正文文本文件 + 记下载表 + 章节标已下载
        findButton(root, "批量下载")?.setOnClickListener {
            if (selected.isEmpty()) {
                Toast.makeText(a, "先勾几章再下载", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            var okCount = 0
            var okBytes = 0L
            var failCount = 0
            // Chapters with null or blank content are skipped silently. They count neither as
            // written nor as failed.
            for (chapterId in selected) {
                val text = chaptersRepo.contentOfSync(chapterId)
                if (text.isNullOrBlank()) continue
                val file = fileOf(a, bookId, chapterId)
                // A write error yields 0 and is counted, so the chapter is skipped, gets no record
                // and is reported as a failed write.
                // file.length() is the encoded size on disk, not the character count: one CJK
                // character written as UTF-8 counts as 3 bytes.
                val written = runCatching {
                    file.writeText(text)
                    file.length()
                }.getOrElse { failCount++; 0L }
                // An empty file also yields 0 and gets no record.
                if (written > 0) {
                    // Passes 0L as the id, the written length in both size positions, and the
                    // absolute file path.
                    downloadRepo.enqueueSync(
                        DownloadEntity(
                            0L,
                            bookId,
                            chapterId,
                            DownloadEntity.STATE_DONE,
                            written,
                            written,
                            file.absolutePath,
                            System.currentTimeMillis()
                        )
                    )
                    chaptersRepo.setDownloadedSync(chapterId, true)
                    okCount++
                    okBytes += written
                }
            }
            // The selection is cleared after the batch, whatever the outcome.
            selected.clear()
            paintList()
            // Failures take priority. For example, 2 written and 1 failed shows the failure
            // message even though okCount is nonzero.
            Toast.makeText(
                a,
                if (failCount > 0) "已缓存 $okCount 章，$failCount 章写入失败"
                else if (okCount == 0) "这些章节还没有正文可缓存"
                else "已缓存 $okCount 章 · ${human(okBytes)}",
                Toast.LENGTH_SHORT
            ).show()
        }

        // 批量删除：删文件 + 删记录 + 章节标回未下载
        findButton(root, "批量删除")?.setOnClickListener {
            if (selected.isEmpty()) {
                Toast.makeText(a, "先勾几章再删", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The count is captured before clearing. It includes selected chapters that had no
            // cache to delete.
            val n = selected.size
            for (chapterId in selected) {
                fileOf(a, bookId, chapterId).delete()
                downloadRepo.deleteByChapterSync(chapterId)
                chaptersRepo.setDownloadedSync(chapterId, false)
            }
            selected.clear()
            paintList()
            Toast.makeText(a, "已删除 $n 章的缓存", Toast.LENGTH_SHORT).show()
        }

        // 取消下载：收起勾选（不删已落盘的文件；要删请用批量删除）
        findButton(root, "取消下载")?.setOnClickListener {
            selected.clear()
            paintList()
            Toast.makeText(a, "已取消勾选", Toast.LENGTH_SHORT).show()
        }

        // 更新目录：重读这本书的章节清单并重建页面
        findButton(root, "更新目录")?.setOnClickListener {
            // The fresh catalog is used only for the toast. Recreating the activity runs apply
            // again, which reloads the catalog.
            val fresh = chaptersRepo.catalogSync(bookId)
            Toast.makeText(a, "目录共 ${fresh.size} 章", Toast.LENGTH_SHORT).show()
            a.recreate()
        }
    }

    // ---- 远程模式：章节缓存记在 RemoteCache 里（按章节序号）----
    private fun applyRemote(activity: Activity, root: View, book: RemoteBridge.RemoteBook) {
        // Every RemoteCache read and removal for this book goes through this key.
        val key = RemoteCache.key(book)
        // Matches a stored source by URL or by name. A null result is tolerated here and only
        // blocks a batch download.
        val source: BookSource? = SourceStore.all(activity)
            .firstOrNull { it.bookSourceUrl == book.sourceKey || it.bookSourceName == book.sourceName }
        root.findViewById<TextView>(R.id.boSearchTitleId)?.text = book.name

        val listView = root.findViewById<ListView>(R.id.albumListId)
        val progress = root.findViewById<TextView>(R.id.huanCunJinDuId)
        val xuanJiBut = root.findViewById<TextView>(R.id.xuanJiButId)
        val catalog = book.chapters
        // Holds chapter positions, not ids. Each list item carries its position as a Long id,
        // which the handlers convert back to Int.
        val selected = mutableSetOf<Int>()
        // Uses Dispatchers.Main with a SupervisorJob, so a failed child coroutine does not cancel
        // the others in this scope.
        val scope = CoroutineScope(
            SupervisorJob() + Dispatchers.Main
        )
        // Guards against overlapping batches. It is set before starting and reset only when a
        // progress report says finished.
        var busy = false

        fun doneMap(): Map<Int, Long> = RemoteCache.state(activity, key)

        fun paintProgress(extra: String = "") {
            val done = doneMap()
            val total = done.values.sum()
            progress?.text = "已缓存 ${done.size}/${catalog.size} 章 · ${human(total)}" +
                if (extra.isBlank()) "" else " · $extra"
        }

        fun paintList() {
            val done = doneMap()
            val items = catalog.mapIndexed { i, ch ->
                XiaZaiLeiBiaoItem(
                    i.toLong(),
                    if (ch.name.startsWith("第")) ch.name else "第 ${i + 1} 章  ${ch.name}",
                    done[i]?.let { "已缓存 ${human(it)}" } ?: "未缓存",
                    selected.contains(i)
                )
            }
            // Unlike local mode, a tap does not repaint the select-all label, which is set once to
            // the catalog size.
            listView?.adapter = XiaZaiLeiBiaoAdapter(activity, items, { hit ->
                val i = hit.id.toInt()
                if (!selected.remove(i)) selected.add(i)
                paintList()
            }) { hit, action ->
                val i = hit.id.toInt()
                if (action == "select") {
                    if (!selected.remove(i)) selected.add(i)
                    paintList()
                } else if (action == "delete") {
                    RemoteCache.remove(activity, key, i)
                    paintList()
                    paintProgress()
                    Toast.makeText(activity, "已删除这一章的缓存", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Set once, because the catalog here is fixed for the whole page.
        xuanJiBut?.text = "选集(${catalog.size})"
        // 全选/取消全选：「选集」按钮和 DownloadHooks 共用
        val doSelectAll = {
            if (selected.size == catalog.size) selected.clear()
            else catalog.indices.forEach { selected.add(it) }
            paintList()
        }
        xuanJiBut?.setOnClickListener { doSelectAll() }
        // Lets code outside this page trigger select-all with the same toggle logic as the button.
        DownloadHooks.selectAll = doSelectAll

        // 批量下载：勾选的章节交给 RemoteDownloader，进度回调里刷新列表和进度
        fun doBatch() {
            if (busy) { Toast.makeText(activity, "正在下载，等这一批跑完", Toast.LENGTH_SHORT).show(); return }
            if (selected.isEmpty()) { Toast.makeText(activity, "先勾几章再下载", Toast.LENGTH_SHORT).show(); return }
            val src = source
            if (src == null) {
                Toast.makeText(activity, "找不到这本书对应的书源，先去书源管理里启用它", Toast.LENGTH_LONG).show()
                return
            }
            busy = true
            // Snapshots the selection, so ticking or unticking rows during a run does not change
            // the batch. The selection is not cleared.
            val targets = selected.toList()
            Toast.makeText(activity, "开始下载 ${targets.size} 章…", Toast.LENGTH_SHORT).show()
            RemoteDownloader.start(activity, book, targets, src, scope) { p ->
                if (activity.isFinishing || activity.isDestroyed) return@start
                paintList()
                paintProgress(
                    if (p.finished) "完成 ${p.done} 章，失败 ${p.failed} 章"
                    else "下载中 ${p.done + p.failed}/${p.total} · ${p.currentTitle.take(12)}"
                )
                if (p.finished) {
                    // Clearing busy here is what allows the next batch to start.
                    busy = false
                    Toast.makeText(
                        activity,
                        if (p.failed == 0) "全部下载完成：${p.done} 章"
                        else "完成 ${p.done} 章，${p.failed} 章失败",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        findButton(root, "批量下载")?.setOnClickListener { doBatch() }
        // Exposes the same guarded batch entry point through DownloadHooks.
        DownloadHooks.batch = { doBatch() }

        paintList()
        paintProgress()
    }

    // 按文字找第一个是 TextView 的按钮
    private fun findButton(root: View, text: String): View? {
        // findViewsWithText collects the views under root that render the given text. The first
        // TextView among them is returned, or null when none matches.
        val out = ArrayList<View>()
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT)
        return out.firstOrNull { it is TextView }
    }
}
