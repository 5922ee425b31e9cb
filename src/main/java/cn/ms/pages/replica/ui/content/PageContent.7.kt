package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import cn.ms.pages.replica.R
import cn.ms.pages.replica.data.ServiceLocator
import cn.ms.pages.replica.data.db.BookEntity
import cn.ms.pages.replica.data.db.ChapterTitle
import cn.ms.pages.replica.feature.playback.PlayerPrefs
import cn.ms.pages.replica.feature.playback.SleepTimer
import cn.ms.pages.replica.pages.ActivityAiBoFang
import cn.ms.pages.replica.ui.adapter.Covers
import cn.ms.pages.replica.ui.adapter.XuanJiAdapter
import cn.ms.pages.replica.ui.adapter.XuanJiItem
import cn.ms.pages.replica.ui.playback.Playback
import cn.ms.pages.replica.ui.player.SleepDialog

object PageContent {

    // -- 播放页接真实数据 + 真功能 ------------------------------------

    /** 打开播放页到指定书和章。 */
    private fun openPlayer(activity: Activity, bookId: Long, index: Int) {
        runCatching {
            val intent = Intent(activity, ActivityAiBoFang::class.java)
            activity.startActivity(PageArgs.toChapter(intent, bookId, index))
        }
    }

    /** 播放页所需数据：书 + 本书目录 + 当前章序号。 */
    private class PlayerPayload(val book: BookEntity?, val chapters: List<ChapterTitle>, val index: Int)

    private fun loadPlayer(context: Context): PlayerPayload {
        val books = ServiceLocator.books(context)
        val id = PageArgs.bookId.takeIf { it > 0 }
        /**
         * A non-positive bookId, or an id that no longer exists, falls back to the first stored
         * book.
         */
        val book = if (id != null) books.findByIdSync(id) ?: books.allSync().firstOrNull()
        else books.allSync().firstOrNull()
        val chapters = book?.let { ServiceLocator.chapters(context).catalogSync(it.id) } ?: emptyList()
        /**
         * Clamps the requested chapter into the catalog. With 12 chapters, a chapterIndex of 20
         * becomes 11. With an empty catalog the upper bound is coerced to 0, so the index is 0.
         */
        val index = PageArgs.chapterIndex.coerceIn(0, (chapters.size - 1).coerceAtLeast(0))
        return PlayerPayload(book, chapters, index)
    }

    /** 估算章节播放时长（秒）：按字数 ~5字/秒，夹在 [30s, 2h]。 */
    private fun chapterSeconds(context: Context, bookId: Long, index: Int): Int {
        val ch = ServiceLocator.chapters(context).findByIndexSync(bookId, index) ?: return 180
        // About five words per second, clamped to 30..7200. For example, 600 words gives 120 s and
        // 100 words gives 30 s. A missing chapter gives 180 s.
        return (ch.wordCount / 5).coerceIn(30, 7200)
    }

    /**
     * 播放页真实装配：封面/书名/章节可点切换、秒数、进度条联动、
     * 上一首/下一首前进后退章节、播放暂停、+/-15s、倍速、定时、
     * 文稿跳阅读页、收藏、隐藏控件。
     */
    private fun applyPlayer(activity: Activity, root: View, data: Any?) {
        // data must be the PlayerPayload returned by loadPlayer. Any other type throws
        // ClassCastException here.
        val payload = data as PlayerPayload
        // With no book at all, the layout keeps its static content and no listeners are bound.
        val book = payload.book ?: return
        val chapter = payload.chapters.getOrNull(payload.index)

        root.findViewById<TextView>(R.id.boTitleId)?.text = book.title
        root.findViewById<TextView>(R.id.boSearchTitleId)?.text = chapter?.title ?: book.title
        Covers.load(root.findViewById(R.id.boImage1Id), book.coverPath)

        // 章节列表：可点切章
        root.findViewById<ListView>(R.id.boTextListId)?.also { lv ->
            lv.adapter = XuanJiAdapter(
                activity,
                payload.chapters.map { XuanJiItem(it.chapterIndex, it.title, it.chapterIndex == payload.index) }
            ) { title ->
                val target = payload.chapters.indexOfFirst { it.title == title }
                // target is a position in the catalog list, not chapterIndex. It is matched by
                // title, so with duplicate titles the first match is opened.
                if (target >= 0) {
                    val intent = Intent(activity, cn.ms.pages.replica.pages.ActivityAiBoFang::class.java)
                    activity.startActivity(PageArgs.toChapter(intent, book.id, target))
                    // Every chapter change reopens the player page and finishes this one, so
                    // earlier chapters don't pile up on the back stack.
                    activity.finish()
                }
            }
        }

        val seek = root.findViewById<SeekBar>(R.id.boSeekBarId)
        val startTv = root.findViewById<TextView>(R.id.startTimeId)
        val endTv = root.findViewById<TextView>(R.id.endTimeId)
        val statusTv = root.findViewById<TextView>(R.id.zhuangTaiId)
        val playBtn = root.findViewById<ImageView>(R.id.boFangId)

        // 按本章正文加载（换章=重载），进度/结束/开关接回调
        val chapterEntity = ServiceLocator.chapters(activity).findByIndexSync(book.id, payload.index)
        val chapterText = chapterEntity?.content ?: ""
        if (!Playback.isLoadedFor(payload.index)) {
            val tag = book.title + " · " + (chapter?.title ?: "")
            Playback.load(activity, chapterText, payload.index, tag, book.narrator.ifBlank { book.author })
        }
        Playback.setOnProgress { pos, dur, playing ->
            startTv?.text = Playback.formatTime(pos)
            endTv?.text = Playback.formatTime(dur)
            seek?.max = dur.toInt()
            // Skips updating progress while the user holds the bar, so playback ticks don't pull
            // the thumb away mid-drag.
            if (seek != null && !seek.isPressed) seek.progress = pos.toInt()
            val playing1 = playing
            playBtn?.alpha = if (playing1) 1f else 0.55f
            statusTv?.text = when {
                dur <= 0 -> "载入中"
                playing1 -> "播放中"
                // Anything within 500 ms of the end counts as finished. With dur 60000, pos 59600
                // already shows 已播完.
                pos >= dur - 500 && dur > 0 -> "已播完"
                else -> "已暂停"
            }
        }
        Playback.setOnChapterFinished {
            // 自动接下一章并自动开播
            if (payload.index + 1 < payload.chapters.size) {
                val intent = Intent(activity, cn.ms.pages.replica.pages.ActivityAiBoFang::class.java)
                // Tells the next page to start playing on its own, because it was reached by
                // finishing the previous chapter.
                intent.putExtra("autoPlay", true)
                activity.startActivity(PageArgs.toChapter(intent, book.id, payload.index + 1))
                activity.finish()
            }
        }
        playBtn?.alpha = 0.55f
        statusTv?.text = "已暂停"
        // 带入自动播放意图（由上章结束自动跳转带入）
        val autoPlay = activity.intent?.getBooleanExtra("autoPlay", false) ?: false
        // The extra is removed so a recreated activity does not auto-start playback a second time.
        if (autoPlay) { activity.intent?.removeExtra("autoPlay"); playBtn?.postDelayed({ Playback.play() }, 400) }

        startTv?.text = Playback.formatTime(0)
        endTv?.text = Playback.formatTime(Playback.durationMs())
        seek?.max = Playback.durationMs().toInt()
        seek?.progress = 0
        playBtn?.setOnClickListener { Playback.toggle() }

        // 上一首/下一首 → 整章切文件（进入对应章）
        val row = playBtn?.parent as? ViewGroup
        if (row != null) {
            // Previous and next are the ImageView siblings directly before and after the play
            // button, so their order in the layout decides which is which.
            val icons = (0 until row.childCount).mapNotNull { row.getChildAt(it) as? ImageView }
            val idx = icons.indexOf(playBtn)
            icons.getOrNull(idx - 1)?.setOnClickListener { switchChapter(payload, activity, book, -1) }
            // When the play button is not found, idx is -1 and idx + 1 would wrongly bind child 0.
            // The idx - 1 lookup is already null in that case.
            if (idx >= 0) icons.getOrNull(idx + 1)?.setOnClickListener { switchChapter(payload, activity, book, +1) }
        }

        // 拖动进度条：跳转播放
        seek?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar?, v: Int, f: Boolean) { if (f) startTv?.text = Playback.formatTime(v.toLong()) }
            override fun onStartTrackingTouch(s: SeekBar?) {}
            // Seeks only when the finger lifts. During the drag only the start label changes.
            override fun onStopTrackingTouch(s: SeekBar?) { s?.progress?.let { Playback.seekTo(it.toLong()) } }
        })

        // +/- 15 秒 → 真跳转播放
        for (id in intArrayOf(R.id.jian15Id, R.id.jian15Id2)) root.findViewById<View>(id)?.setOnClickListener { nudge(-15_000L) }
        for (id in intArrayOf(R.id.jia15Id, R.id.jia15Id2)) root.findViewById<View>(id)?.setOnClickListener { nudge(15_000L) }

        // 倍速循环 → 真改播放速率
        val speed = root.findViewById<TextView>(R.id.beiSuButId)
        // paintSpeed also pushes the stored rate into Playback, so each open reapplies the saved
        // speed.
        paintSpeed(speed, PlayerPrefs.rate(activity))
        root.findViewById<View>(R.id.beiSuButId)?.setOnClickListener {
            val next = PlayerPrefs.nextRate(PlayerPrefs.rate(activity)); PlayerPrefs.setRate(activity, next)
            paintSpeed(speed, next); Toast.makeText(activity, "倍速 ${PlayerPrefs.label(next)}", Toast.LENGTH_SHORT).show()
        }

        // 自动定时关闭：若设置开启且未启动，按设置的分钟数启动睡眠定时器
        if (PlayerPrefs.autoSleep(activity) && !SleepTimer.isArmed()) {
            val m = PlayerPrefs.sleepMinutes(activity); if (m > 0) SleepTimer.arm(activity, m)
        }
        // 定时关闭 → 弹窗
        root.findViewById<View>(R.id.dingShiButId)?.setOnClickListener { SleepDialog.show(activity) }

        // 「文稿」→ 阅读页
        root.findViewById<View>(R.id.wenGaoId)?.setOnClickListener { openReading(activity, book.id, payload.index) }

        // 收藏：持久化开关
        val heart = root.findViewById<ImageView>(R.id.shouCangImageId)
        fun paintFav(on: Boolean) { heart?.alpha = if (on) 1f else 0.35f }
        paintFav(book.isFavorite)
        heart?.setOnClickListener {
            // Reads the current flag from storage, because the book snapshot goes stale after the
            // first toggle.
            val now = !(ServiceLocator.books(activity).findByIdSync(book.id)?.isFavorite ?: false)
            ServiceLocator.books(activity).setFavoriteSync(book.id, now)
            paintFav(now)
            Toast.makeText(activity, if (now) "已收藏" else "已取消收藏", Toast.LENGTH_SHORT).show()
        }

        // 「看书」→ 阅读页
        root.findViewById<View>(R.id.kanShuId)?.setOnClickListener { openReading(activity, book.id, payload.index) }

        // 点背景隐藏/显示顶栏
        val top = root.findViewById<View>(R.id.dingBuId)
        top?.visibility = View.VISIBLE
        root.findViewById<View>(R.id.beiJingId)?.setOnClickListener {
            val visible = top?.visibility == View.VISIBLE
            top?.visibility = if (visible) View.INVISIBLE else View.VISIBLE
        }
    }

    /** 切到相邻章节（重开播放页 = 强换章）；越界给提示。 */
    private fun switchChapter(payload: PlayerPayload, activity: Activity, book: BookEntity, delta: Int) {
        val target = payload.index + delta
        if (target !in payload.chapters.indices) {
            Toast.makeText(activity, if (delta < 0) "已经是第一章" else "已经是最后一章", Toast.LENGTH_SHORT).show(); return
        }
        val intent = Intent(activity, cn.ms.pages.replica.pages.ActivityAiBoFang::class.java)
        activity.startActivity(PageArgs.toChapter(intent, book.id, target))
        activity.finish()
    }

    /** 按 ms 偏移跳转播放（+/- 15s）。 */
    private fun nudge(deltaMs: Long) {
        // The sum is passed on unclamped. Here it may be negative or past the duration.
        Playback.seekTo(Playback.positionMs() + deltaMs)
    }

    /** 刷新倍速文字并真改播放速率。 */
    private fun paintSpeed(speed: TextView?, rate: Float) {
        Playback.setRate(rate)
        speed?.text = PlayerPrefs.label(rate)
    }

    // -- 阅读页接真实文稿 ---------------------------------------------

    /** 阅读页所需数据：书 + 章标题 + 章序号 + 目录总数 + 正文内容 + 收藏态。 */
    private class ReadingPayload(
        val book: BookEntity?,
        val title: String,
        val index: Int,
        val total: Int,
        val content: String,
        val favorite: Boolean
    )

    private fun loadReading(context: Context): ReadingPayload {
        val books = ServiceLocator.books(context)
        val id = PageArgs.bookId.takeIf { it > 0 }
        val book = if (id != null) books.findByIdSync(id) ?: books.allSync().firstOrNull()
        else books.allSync().firstOrNull()
        val chapters = book?.let { ServiceLocator.chapters(context).catalogSync(it.id) } ?: emptyList()
        /**
         * Same clamping as loadPlayer: an empty catalog yields index 0, and total is then 0.
         */
        val index = PageArgs.chapterIndex.coerceIn(0, (chapters.size - 1).coerceAtLeast(0))
        val ch = book?.let { ServiceLocator.chapters(context).findByIndexSync(it.id, index) }
        return ReadingPayload(
            book = book,
            title = ch?.title ?: "正文",
            index = index,
            total = chapters.size,
            content = ch?.content ?: "",
            favorite = book?.isFavorite ?: false
        )
    }
}
