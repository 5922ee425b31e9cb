package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import cn.ms.pages.replica.R
import cn.ms.pages.replica.feature.source.LegadoEngine
import cn.ms.pages.replica.feature.source.RemoteBridge
import cn.ms.pages.replica.feature.source.SearchItem
import cn.ms.pages.replica.feature.source.SourceIo
import cn.ms.pages.replica.feature.source.SourceStore
import cn.ms.pages.replica.pages.ActivityZhuanJi
import cn.ms.pages.replica.ui.adapter.BookItem
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine

object PageContent {

    /** 给定搜索关键字填入并触发搜索按钮 */
    fun fillKeywordAndSearch(a: Activity, decorView: View, kw: String) {
        // The lookups are null-safe, so the call does nothing when these views are absent.
        decorView.findViewById<android.widget.EditText>(R.id.editTextId)?.setText(kw)
        decorView.findViewById<View>(R.id.souSuoId)?.performClick()
    }

    private val emptySourceRow = SourceRow("（暂无书源 — 点标题或下方「从文件导入书源」添加）", "__hint__", false)

    /** 把当前所有书源转成列表行。 */
    fun loadSources(a: Context): List<SourceRow> {
        return SourceStore.all(a).map { SourceRow(it.bookSourceName, it.key, it.enabled) }
    }

    /**
     * 渲染书源列表行并绑定点击/长按。点击切换启用状态，长按弹出书源菜单。
     */
    fun applySources(a: Activity, decorView: View, data: Any?) {
        // Precondition: data must be the List<SourceRow> from loadSources. The cast is unchecked.
        val stored = data as List<SourceRow>
        val enabledCount = stored.count { it.enabled }
        // 顶部常驻一行「书源 启用 X/N · 点这里导入/导出」作为标题引导
        val summaryRow = SourceRow(
            "书源 启用 $enabledCount/${stored.size} · 点这里导入/导出",
            "__summary__",
            true
        )
        // The summary row always sits at position 0, so click positions index into `rows`, not
        // `stored`.
        val rows = if (stored.isEmpty()) listOf(summaryRow, emptySourceRow) else listOf(summaryRow) + stored
        val lv = decorView.findViewById<android.widget.ListView>(R.id.dataListId) ?: return
        lv.adapter = SourceListAdapter(rows, a)
        val importClipboard: () -> Unit = ImportFromClipboard(a, decorView)
        val importUrl: () -> Unit = ImportFromUrl(a, decorView)
        val showImportMenu: () -> Unit = ShowImportMenu(a, importClipboard, importUrl, decorView)
        lv.setOnItemClickListener { _, _, position, _ ->
            val r = rows[position]
            if (r.key == "__summary__") { showImportMenu(); return@setOnItemClickListener }
            if (r.key == "__import__") { importClipboard(); return@setOnItemClickListener }
            val nowEnabled = SourceStore.toggle(a, r.key)
            Toast.makeText(a, if (nowEnabled) "已启用「" + r.title + "」" else "已停用「" + r.title + "」", Toast.LENGTH_SHORT).show()
            // Re-rendering reloads from SourceStore and rebinds the listeners, keeping `rows`
            // aligned with the new list.
            applySources(a, decorView, loadSources(a))
        }
        lv.setOnItemLongClickListener { _, _, position, _ ->
            val r = rows[position]
            if (r.key == "__summary__" || r.key == "__import__") {
                showImportMenu()
            } else {
                showSourceMenu(a, decorView, r, importClipboard)
            }
            true
        }
    }

    private fun showSourceMenu(a: Activity, decorView: View, row: SourceRow, importFromClipboard: () -> Unit) {
        val clipboard = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val toggleLabel = if (row.enabled) "停用「" + row.title + "」" else "启用「" + row.title + "」"
        val items = arrayOf<CharSequence>(
            toggleLabel,
            "删除「" + row.title + "」",
            "从剪贴板导入书源",
            "导出全部书源到剪贴板"
        )
        val dlg = AlertDialog.Builder(a)
            .setTitle("书源 · " + row.title)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> {
                        val ns = SourceStore.toggle(a, row.key)
                        Toast.makeText(a, if (ns) "已启用" else "已停用", Toast.LENGTH_SHORT).show()
                        applySources(a, decorView, loadSources(a))
                    }
                    1 -> {
                        // Deletion rewrites the store with every source except this key.
                        SourceStore.save(a, SourceStore.all(a).filter { it.key != row.key })
                        Toast.makeText(a, "已删除「" + row.title + "」", Toast.LENGTH_SHORT).show()
                        applySources(a, decorView, loadSources(a))
                    }
                    2 -> importFromClipboard()
                    else -> {
                        clipboard.setPrimaryClip(ClipData.newPlainText("书源", SourceStore.exportText(a)))
                        Toast.makeText(a, "已复制 ${SourceStore.all(a).size} 个书源到剪贴板", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNeutralButton("从文件导入书源") { _, _ -> SourceIo.pick(a) }
            .create()
        dlg.show(); cn.ms.pages.replica.ui.behavior.Dialogs.track(dlg)
    }

    /**
     * 远程书源搜索：并发向每个启用书源发搜索请求，
     * 每个书源回结果就刷新一次列表，所以能看到结果逐个源冒出。
     */
    private var searchJob: kotlinx.coroutines.Job? = null
    /**
     * SupervisorJob keeps one failed search from cancelling the scope. Dispatchers.Main means the
     * children run and render on the UI thread.
     */
    private val appScope: kotlinx.coroutines.CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private fun searchRemote(a: Activity, decorView: View, keyword: String) {
        val enabled = SourceStore.enabled(a)
        android.util.Log.i("LegadoSearch", "enabled=" + enabled.size + " kw=" + keyword)
        if (enabled.isEmpty()) return
        // Cancels any earlier search first, so its late results can't overwrite the list for the
        // new keyword.
        searchJob?.cancel()
        val collected = java.util.Collections.synchronizedList(mutableListOf<SearchItem>())
        val done = java.util.concurrent.atomic.AtomicInteger(0)
        searchJob = appScope.launch {
            // Every per-source `launch` here is a child of the outer job, so resuming at once
            // doesn't end the search early. The outer job completes only after all children
            // finish, and cancelling searchJob cancels them all.
            suspendCancellableCoroutine<Unit> { cont ->
                enabled.forEach { src ->
                    launch {
                        // 失败也必须计入 done，异常不能被协程默认处理静默吞掉
                        try {
                            val r = LegadoEngine.search(src, keyword)
                            android.util.Log.i("LegadoSearch", "  " + src.bookSourceName + " url=" + src.searchUrl + " -> " + r.size)
                            if (r.isNotEmpty()) { collected.addAll(r) }
                        } catch (e: Throwable) {
                            android.util.Log.i("LegadoSearch", "  " + src.bookSourceName + " url=" + src.searchUrl + " -> ERR: " + e.javaClass.simpleName + ": " + (e.message ?: ""))
                        }
                        // 每个源回来就先去重 + 立即推到列表（用户能看到逐个源冒出）
                        val snapshot = collected.distinctBy { it.bookUrl }.toList()
                        renderRemoteResult(a, decorView, snapshot)
                        done.incrementAndGet()
                    }
                }
                cont.resume(Unit)
            }
        }
    }

    fun renderRemoteResult(a: Activity, decorView: View, hits: List<SearchItem>) {
        val items = hits.mapIndexed { i, h ->
            BookItem(
                id = -(i + 1).toLong(),
                name = h.name, author = h.author,
                hasCover = true,
                kind = h.kind,
                desc = h.intro.ifBlank { "来源：" + h.origin },
                latestChapter = h.lastChapter.ifBlank { null }
            )
        }
        decorView.findViewById<android.widget.ListView>(R.id.searchItemListId)?.adapter =
            cn.ms.pages.replica.ui.adapter.BookListAdapter(
                context = a, items = items, isSearchList = true,
                onItemClick = RemoteHitClick(target = hits, activity = a)
            )
        decorView.findViewById<View>(R.id.souSuoLieBiaoId)?.visibility = View.VISIBLE
        decorView.findViewById<View>(R.id.souSuoLiShiId)?.visibility = View.GONE
    }

    /** 用户点远程结果：拉详情→目录→交给 RemoteBridge 并打开 ActivityZhuanJi */
    fun openRemote(a: Activity, hit: SearchItem) {
        // Matches the source by display name, not key. If no source has that name, nothing is
        // opened and no toast appears.
        val src = SourceStore.all(a).firstOrNull { it.bookSourceName == hit.origin } ?: return
        Toast.makeText(a, "正在打开「" + hit.name + "」…", Toast.LENGTH_SHORT).show()
        Thread {
            // 阻塞调 suspend（线程里 runBlocking 安全）
            val info = runCatching { runBlocking { LegadoEngine.bookInfo(src, hit) } }.getOrNull()
            // Uses bookUrl when there is no detail or its tocUrl is blank.
            val tocUrl = info?.tocUrl?.takeIf { it.isNotBlank() } ?: hit.bookUrl
            val chs = runCatching { runBlocking { LegadoEngine.toc(src, tocUrl) } }.getOrNull().orEmpty()
            // An empty or failed TOC stops here, so RemoteBridge.pending is only set when there
            // are chapters.
            if (chs.isEmpty()) {
                a.runOnUiThread { if (!a.isFinishing) Toast.makeText(a, "目录为空：${hit.name}", Toast.LENGTH_SHORT).show() }
                return@Thread
            }
            RemoteBridge.pending = RemoteBridge.RemoteBook(
                sourceKey = src.key,
                sourceName = src.bookSourceName,
                name = info?.name?.ifBlank { hit.name } ?: hit.name,
                author = info?.author?.ifBlank { hit.author } ?: "",
                intro = info?.intro?.ifBlank { hit.intro } ?: "",
                coverUrl = info?.coverUrl ?: "",
                kind = info?.kind?.ifBlank { hit.kind } ?: "",
                lastChapter = info?.lastChapter ?: "",
                tocUrl = tocUrl,
                chapters = chs
            )
            // 记入最近阅读
            RemoteBridge.pending?.let { cn.ms.pages.replica.feature.source.RemoteRecents.remember(a, it, -1) }
            // The worker thread can outlive the activity, so it only starts the next screen while
            // the activity is alive.
            a.runOnUiThread { if (!a.isFinishing && !a.isDestroyed) a.startActivity(android.content.Intent(a, ActivityZhuanJi::class.java)) }
        }.start()
    }
}
