package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.BaseActivity
import cn.ms.pages.replica.data.ServiceLocator
import cn.ms.pages.replica.data.db.BookEntity
import cn.ms.pages.replica.feature.reader.ReaderSettingsStore
import cn.ms.pages.replica.feature.source.RemoteBridge
import cn.ms.pages.replica.pages.ActivityAi1KanShu
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Renders remote and local reading pages: chapter navigation, table of contents,
// scroll indicator, clock, battery and favourite toggle.
object PageContent {

    private fun renderRemoteReading(activity: Activity, root: View, title: String, text: String) {
        ReadingExtras.applySkin(activity, root, ReaderSettingsStore(activity).load())
        root.findViewById<View>(R.id.boSearchTitleId)?.visibility = View.GONE
        root.findViewById<View>(R.id.xxlText1Id)?.visibility = View.GONE
        root.findViewById<TextView>(R.id.neiRongId)?.text = title + "\n\n" + text

        val total = RemoteBridge.pending?.chapters?.size ?: 0

        // 远端章节翻章：按当前章节序号前后移动
        fun navRemote(delta: Int) {
            val cur = RemoteBridge.chapterIndex
            // A negative index is the reset value from a local open.
            if (cur < 0) {
                Toast.makeText(activity, "\u76ee\u5f55\u4e22\u5931\uff0c\u8bf7\u56de\u8be6\u60c5\u9875", Toast.LENGTH_SHORT).show()
                return
            }
            val next = cur + delta
            // With no pending chapters total is 0, so every move shows the boundary toast.
            if (next in 0 until total) {
                openRemoteChapter(activity, next, true)
                return
            }
            Toast.makeText(activity,
                if (delta < 0) "\u5df2\u7ecf\u662f\u7b2c\u4e00\u7ae0" else "\u5df2\u7ecf\u662f\u6700\u540e\u4e00\u7ae0",
                Toast.LENGTH_SHORT).show()
        }

        listOf("\u4e0a\u4e00\u7ae0" to -1, "\u4e0b\u4e00\u7ae0" to 1).forEach { (label, delta) ->
            val found = ArrayList<View>()
            root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
            // The remote path wires every matching view, while the local path wires only the
            // first.
            found.forEach { v ->
                (v as? TextView)?.setOnClickListener { navRemote(delta) }
            }
        }

        val remoteChapters = RemoteBridge.pending?.chapters ?: emptyList()
        ReadingExtras.attachToc(activity, root, remoteChapters.map { it.name }, RemoteBridge.chapterIndex) { idx ->
            openRemoteChapter(activity, idx, true)
        }
        BaseActivity.setClickOverride { delta -> navRemote(delta) }
    }

    private fun applyReading(activity: Activity, root: View, data: Any?) {
        // Always cleared first; only the remote path installs it again, so a local page never
        // keeps remote tap navigation.
        BaseActivity.setClickOverride(null)

        // 远端（来源书源）章节：已取到正文时直接渲染
        val remote = activity.intent?.getBooleanExtra("remoteChapter", false) == true
        // A remote request with no fetched chapter falls through to the local path, which needs
        // data to be a ReadingPayload.
        if (remote) {
            val chapter = RemoteBridge.chapter
            if (chapter != null) {
                val (t, body) = chapter
                renderRemoteReading(activity, root, t, body)
                return
            }
        } else {
            // Opening a local page resets remote state, so a later remote page with no index shows
            // the lost-catalogue toast instead of moving from a stale index.
            RemoteBridge.chapter = null
            RemoteBridge.chapterIndex = -1
        }

        // Throws if data is not a ReadingPayload; a null book ends rendering silently.
        val p = data as ReadingPayload
        val book = p.book ?: return
        root.findViewById<View>(R.id.boSearchTitleId)?.visibility = View.GONE
        // The index is zero-based, so index 4 is shown as chapter 5.
        val title = if (p.chapterTitle.startsWith("\u7b2c")) p.chapterTitle
        else "\u7b2c ${p.index + 1} \u7ae0  ${p.chapterTitle}"
        root.findViewById<TextView>(R.id.neiRongId)?.text =
            title + "\n\n" + p.content.ifBlank { "\u672c\u7ae0\u6682\u65e0\u6b63\u6587" }

        // 隐藏占位 xxlText1
        root.findViewById<View>(R.id.xxlText1Id)?.visibility = View.GONE

        // 上一章 / 下一章按钮挂载跳转
        listOf("\u4e0a\u4e00\u7ae0" to -1, "\u4e0b\u4e00\u7ae0" to 1).forEach { (label, delta) ->
            val found = ArrayList<View>()
            root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
            (found.firstOrNull() as? TextView)?.setOnClickListener { navChapter(activity, book, p, delta) }
        }

        // 目录：有章节目录时挂载，点选跳章
        runCatching {
            val catalog = ServiceLocator.chapters(activity).catalogSync(book.id) ?: emptyList()
            if (catalog.isNotEmpty())
                ReadingExtras.attachToc(activity, root, catalog.map { it.title }, p.index) { idx ->
                    activity.startActivity(
                        PageArgs.toChapter(
                            Intent(activity, ActivityAi1KanShu::class.java), book.id, idx))
                    // Finishing keeps the old chapter page out of the back stack.
                    activity.finish()
                }
        }

        // 顶部细条显示滚动进度，替代原进度条
        val bar = root.findViewById<View>(R.id.boSeekBarId)
        val scroll = root.findViewById<ScrollView>(R.id.huaDongId)
        if (scroll != null && bar != null) {
            // INVISIBLE rather than GONE, so the old bar still takes up its layout space.
            bar.visibility = View.INVISIBLE
            val tip = View(activity).apply {
                setBackgroundColor(0xFF7A7A7A.toInt())
                alpha = 0.55f
            }
            (root as? ViewGroup)?.let { parent ->
                val lp = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (3 * activity.resources.displayMetrics.density).toInt())
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                parent.addView(tip, lp)
            }
            // Scaling starts from the left edge, so the strip grows rightward as the percentage
            // rises.
            tip.pivotX = 0f
            scroll.setOnScrollChangeListener { _, _, top, _, _ ->
                val child = scroll.getChildAt(0)
                // Clamped to at least 1 so content shorter than the viewport cannot divide by
                // zero. With child height 2400 and viewport 1200, max is 1200 and scrollY 600
                // gives 50.
                val max = ((child?.height ?: 0) - scroll.height).coerceAtLeast(1)
                paintBar(tip, top * 100 / max)
            }
            // Posted so the heights are measured before the first paint; before layout they may be
            // zero.
            bar.post {
                val child = scroll.getChildAt(0)
                val max = ((child?.height ?: 0) - scroll.height).coerceAtLeast(1)
                paintBar(tip, scroll.scrollY * 100 / max)
            }
        }

        // 时间行：当前时间
        root.findViewById<TextView>(R.id.shiJianId)?.text =
            SimpleDateFormat("HH:mm", Locale.CHINA).format(Date())
        // 电量 = 当前电量
        runCatching {
            // If the battery query fails, the text keeps its layout value.
            val bm = activity.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            root.findViewById<TextView>(R.id.dianLiangId)?.text =
                "${bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)}%"
        }

        val star = root.findViewById<ImageView>(R.id.shouCangImageId)
        fun paintStar(on: Boolean) { star?.alpha = if (on) 1f else .35f }
        paintStar(p.favorite)
        star?.setOnClickListener {
            // Reads the stored flag rather than the payload's value, so repeated taps keep
            // toggling correctly.
            val nowOn = !(ServiceLocator.books(activity).findByIdSync(book.id)?.isFavorite ?: false)
            ServiceLocator.books(activity).setFavoriteSync(book.id, nowOn)
            paintStar(nowOn)
            Toast.makeText(activity,
                if (nowOn) "\u5df2\u6536\u85cf" else "\u5df2\u53d6\u6d88\u6536\u85cf",
                Toast.LENGTH_SHORT).show()
        }

        val s = ReaderSettingsStore(activity).load()
        ReadingExtras.setBookTitle(book.title)
        ReadingExtras.applySkin(activity, root, s)
        ReadingExtras.attachLongPressConfig(activity, root)
        ReadingExtras.attachDoubleTapTheme(activity, root)
        ReadingExtras.attachProgress(activity, root, book.id, p.index)
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                // Unregisters itself on the first detach and does nothing else.
                root.removeOnAttachStateChangeListener(this)
            }
        })
        // 打开播放器
        root.findViewById<View>(R.id.xinXiLiu2Id)?.setOnClickListener {
            openPlayer(activity, book.id, p.index)
        }
    }

    /** 上/下一章：带入新章节序号重启阅读页。 */
    private fun navChapter(activity: Activity, book: BookEntity, p: ReadingPayload, delta: Int) {
        val to = p.index + delta
        if (to in 0 until p.total) {
            activity.startActivity(
                PageArgs.toChapter(
                    Intent(activity, ActivityAi1KanShu::class.java), book.id, to))
            activity.finish()
        } else Toast.makeText(activity,
            if (delta < 0) "\u5df2\u7ecf\u662f\u7b2c\u4e00\u7ae0" else "\u5df2\u7ecf\u662f\u6700\u540e\u4e00\u7ae0",
            Toast.LENGTH_SHORT).show()
    }

    // 进度细条按百分比横向缩放
    private fun paintBar(tip: View, pct: Int) {
        // Clamped because short content makes max 1, which can give percentages far above 100.
        tip.scaleX = pct.coerceIn(0, 100) / 100f
    }

    private fun openReading(activity: Activity, bookId: Long, index: Int) {
        runCatching {
            activity.startActivity(
                PageArgs.toChapter(
                    Intent(activity, ActivityAi1KanShu::class.java), bookId, index))
        }
    }

    /**
     * 125 seconds gives "02:05".
     */
    private fun mmss(sec: Int): String =
        String.format(Locale.CHINA, "%02d:%02d", sec / 60, sec % 60)

    /**
     * A null external dir is dropped when storage is unavailable, and duplicate paths appear only
     * once.
     */
    fun musicDirs(a: Context): List<File> =
        listOfNotNull(a.getExternalFilesDir("music"), File(a.filesDir, "music"), a.getExternalFilesDir(null))
            .distinct()
}
