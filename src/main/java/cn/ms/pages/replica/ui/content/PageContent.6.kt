package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import cn.ms.pages.replica.R
import cn.ms.pages.replica.data.ServiceLocator
import cn.ms.pages.replica.data.db.BookEntity
import cn.ms.pages.replica.ui.adapter.ChapterAdapter
import cn.ms.pages.replica.ui.adapter.Covers
import kotlinx.coroutines.runBlocking

object PageContent {

    private fun openRemoteChapter(a: Activity, index: Int, closeOld: Boolean) {
        val rb = cn.ms.pages.replica.feature.source.RemoteBridge.pending
        val ch = rb?.chapters?.getOrNull(index)
        val source = rb?.let { b ->
            cn.ms.pages.replica.feature.source.SourceStore.all(a).firstOrNull { it.key == b.sourceKey }
        }
        android.util.Log.i(
            "LegadoChapter",
            "index=$index pending=${rb != null} chapters=${rb?.chapters?.size ?: -1} ch=${ch != null} source=${source != null}"
        )
        // Any missing piece ends the call silently; only the log line above records why.
        if (rb == null || ch == null || source == null) return
        android.widget.Toast.makeText(a, "正在加载「${ch.name}」…", android.widget.Toast.LENGTH_SHORT).show()
        val pageRoot = a.findViewById<android.view.View>(android.R.id.content) ?: return
        val bridge = cn.ms.pages.replica.feature.source.RemoteBridge
        val cacheKey = cn.ms.pages.replica.feature.source.RemoteCache.key(rb)

        // 缓存优先（覆盖重进不重抓）；否则后台抓正文
        val cached = cacheKey?.let {
            cn.ms.pages.replica.feature.source.RemoteCache.read(a, it, index)
        }
        if (!cached.isNullOrBlank()) {
            android.util.Log.i("LegadoChapter", "cache-hit index=$index len=${cached.length}")
            // The bridge is filled before startActivity, so it already holds this chapter's name
            // and text when the next screen starts.
            bridge.chapter = ch.name to cached
            bridge.chapterIndex = index
            cacheKey?.let { cn.ms.pages.replica.feature.source.RemoteRecents.setIndex(a, it, index) }
            a.startActivity(
                PageArgs.toRemoteChapter(
                    android.content.Intent(a, cn.ms.pages.replica.pages.ActivityAi1KanShu::class.java), index
                )
            )
            if (closeOld) a.finish()
            return
        }

        // runBlocking holds this worker thread for the whole fetch, never the UI thread.
        Thread {
            // Any exception from the fetch becomes an empty string, so a failed request and a
            // blank body take the same path.
            val text = runCatching {
                runBlocking {
                    cn.ms.pages.replica.feature.source.LegadoClient.readChapterText(source, ch)
                }
            }.getOrNull() ?: ""

            // 离线：网络无正文时回退本地缓存
            if (text.isBlank()) {
                val fb = cacheKey?.let {
                    cn.ms.pages.replica.feature.source.RemoteCache.read(a, it, index)
                }
                if (!fb.isNullOrBlank()) {
                    bridge.chapter = ch.name to fb
                    bridge.chapterIndex = index
                    a.runOnUiThread {
                        if (a.isFinishing) return@runOnUiThread
                        // The offline fallback renders into the current page instead of starting a
                        // new screen, so closeOld has no effect on this path.
                        renderRemoteReading(a, pageRoot, ch.name, fb)
                        android.widget.Toast.makeText(a, "离线：已用本地缓存", android.widget.Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
            }
            if (text.isBlank()) {
                a.runOnUiThread {
                    if (!a.isFinishing) android.widget.Toast.makeText(a, "正文抓取失败", android.widget.Toast.LENGTH_SHORT).show()
                }
                return@Thread
            }
            bridge.chapter = ch.name to text
            bridge.chapterIndex = index
            cacheKey?.let { cn.ms.pages.replica.feature.source.RemoteRecents.setIndex(a, it, index) }
            // The cache is written only after a non-blank body, so a later cache hit never returns
            // an empty chapter.
            cacheKey?.let { cn.ms.pages.replica.feature.source.RemoteCache.write(a, it, index, text) }
            android.util.Log.i("LegadoChapter", "text=${text.length} url=${ch.url}")
            a.runOnUiThread {
                // If the activity is finishing and closeOld is false, the result is dropped. With
                // closeOld true the next chapter screen still starts, so a page that is replacing
                // itself is not lost.
                if (a.isFinishing && !closeOld) return@runOnUiThread
                a.startActivity(
                    PageArgs.toRemoteChapter(
                        android.content.Intent(a, cn.ms.pages.replica.pages.ActivityAi1KanShu::class.java), index
                    )
                )
                if (closeOld) a.finish()
            }
        }.start()
    }

    private fun renderRemoteDetail(a: Activity, root: View, rb: cn.ms.pages.replica.feature.source.RemoteBridge.RemoteBook) {
        root.findViewById<TextView?>(R.id.zhuanJiTitleId)?.text = rb.name
        root.findViewById<TextView?>(R.id.zhuanJiZhuBoId)?.text = "作者：${rb.author} · 来源：${rb.sourceName}"
        root.findViewById<TextView?>(R.id.zhuanJiIsSerialId)?.text = buildString {
            append("共 ${rb.chapters.size} 章")
            if (rb.lastChapter.isNotBlank()) append(" · 最新：${rb.lastChapter}")
        }
        cn.ms.pages.replica.feature.source.RemoteBridge.loadImage(
            root.findViewById<ImageView?>(R.id.zhuanJiTuPianId), rb.coverUrl
        )

        root.findViewById<ListView?>(R.id.albumListId)?.let { list ->
            // 章节列表显示实际章名
            val rows = rb.chapters.mapIndexed { i, c ->
                DataMap.chapter(i, c.name)
            }
            // item.id is the mapIndexed position, so it indexes rb.chapters directly.
            list.adapter = ChapterAdapter(a, rows) { item -> openRemoteChapter(a, item.id.toInt(), false) }
        }

        // 收藏只对本地书有意义，远程暂置灰
        root.findViewById<android.widget.ImageView?>(R.id.shouCangImageId)?.alpha = 0.3f
        val downloadTagBtnRemote = ArrayList<View>()
        // This matches any view whose text contains "下载". Only the first TextView found gets the
        // click.
        root.findViewsWithText(downloadTagBtnRemote, "下载", View.FIND_VIEWS_WITH_TEXT)
        downloadTagBtnRemote.firstOrNull { it is TextView }?.setOnClickListener {
            a.startActivity(android.content.Intent(a, cn.ms.pages.replica.pages.ActivityZhuanJiXiaZai::class.java))
        }
    }

    private fun loadFavorites(a: Context): List<BookEntity> {
        val favorites = ServiceLocator.books(a).favoritesSync()
        // With no favorites, the first 20 books are shown instead of an empty list.
        return if (favorites.isEmpty()) ServiceLocator.books(a).allSync().take(20) else favorites
    }

    private fun applyFavorites(a: Activity, root: View, data: Any?) {
        val favorites = data as List<BookEntity>
        renderSearchResult(a, root, favorites)
    }

    private fun loadZhuanJi(a: Context): ZhuanJiPayload {
        val repo = ServiceLocator.books(a)
        val bookId = PageArgs.bookId.takeIf { it > 0 }
        // A bookId of zero or less counts as absent. An id with no matching row falls back to the
        // first book.
        val book = if (bookId != null) repo.findByIdSync(bookId) ?: repo.allSync().firstOrNull()
        else repo.allSync().firstOrNull()
        val chapters = book?.let { ServiceLocator.chapters(a).catalogSync(it.id) } ?: emptyList()
        val fav = book?.isFavorite == true
        return ZhuanJiPayload(book, chapters, fav)
    }

    private fun applyZhuanJi(a: Activity, root: View, data: Any?) {
        // 有远程待办书就按远程渲染，不碰本地库
        val rb = cn.ms.pages.replica.feature.source.RemoteBridge.pending
        // A pending remote book takes over the page, and the local payload is ignored.
        if (rb != null) { renderRemoteDetail(a, root, rb); return }
        val payload = data as ZhuanJiPayload
        val book = payload.book ?: return

        root.findViewById<TextView?>(R.id.zhuanJiTitleId)?.text = book.title
        root.findViewById<TextView?>(R.id.zhuanJiZhuBoId)?.text = "主播：${book.narrator}"
        root.findViewById<TextView?>(R.id.zhuanJiIsSerialId)?.text =
            (if (book.isSerial) "连载中 · 共 " else "已完结 · 共 ") + payload.chapters.size + " 章"
        // An empty cover path is passed as null.
        Covers.load(root.findViewById<ImageView?>(R.id.zhuanJiTuPianId), book.coverPath.ifEmpty { null })

        fun renderChapters(reverse: Boolean) {
            val rows = if (reverse) payload.chapters.reversed() else payload.chapters
            root.findViewById<ListView?>(R.id.albumListId)?.let {
                // 章节列表显示实际章名
                val row = rows.map { ch -> DataMap.chapter(ch.chapterIndex, ch.title) }
                // item.id is the chapter's chapterIndex, not its row, so the reversed list still
                // opens the tapped chapter.
                it.adapter = ChapterAdapter(a, row) { item -> openPlayer(a, book.id, item.id.toInt()) }
            }
        }
        renderChapters(reverse = false)

        fun paintFav(on: Boolean) { root.findViewById<ImageView?>(R.id.shouCangImageId)?.alpha = if (on) 1f else 0.35f }
        paintFav(payload.favorite)
        root.findViewById<ImageView?>(R.id.shouCangImageId)?.setOnClickListener {
            // The flag is re-read from the repository, not from payload, so repeated taps toggle
            // the stored value.
            val current = ServiceLocator.books(a).findByIdSync(book.id)?.isFavorite == true
            val next = !current
            ServiceLocator.books(a).setFavoriteSync(book.id, next)
            paintFav(next)
            Toast.makeText(a, if (next) "已收藏" else "已取消收藏", Toast.LENGTH_SHORT).show()
        }

        root.findViewById<View?>(R.id.zhuanJiTuPianId)?.setOnClickListener { openPlayer(a, book.id, 0) }
        root.findViewById<View?>(R.id.xuanJiButId)?.setOnClickListener { openPlayer(a, book.id, 0) }
        var reverse = false
        root.findViewById<View?>(R.id.paiXuId)?.setOnClickListener {
            reverse = !reverse
            renderChapters(reverse)
            Toast.makeText(a, if (reverse) "倒序" else "正序", Toast.LENGTH_SHORT).show()
        }
        // 专辑详情页的「下载」入口：跳转 下载列表（ActivityZhuanJiXiaZai）
        // 入口视图按文本查找。
        val downloadTagBtn = ArrayList<View>()
        root.findViewsWithText(downloadTagBtn, "下载", View.FIND_VIEWS_WITH_TEXT)
        downloadTagBtn.firstOrNull { it is TextView }?.setOnClickListener {
            a.startActivity(
                PageArgs.toBook(
                    Intent(a, cn.ms.pages.replica.pages.ActivityZhuanJiXiaZai::class.java),
                    book.id
                )
            )
        }
    }

    private fun applyZhuanJiXiaZai(a: Activity, root: View, data: Any?) {
        DownloadContent.apply(a, root, data as Long)
    }
}
