/*
 * Adds extra behaviour to a reader page's view tree. Views are found by resource id (neiRongId for
 * the text, huaDongId for the scroll view) or by visible label, such as 目录 and 下一章. applySkin is
 * the common end point: the long-press menu and the double-tap theme switch save their change
 * through ReaderSettingsStore or Prefs and then call applySkin. Shared state lives in this
 * singleton (the auto-read runnable, the book title, the last shown book and chapter). For any
 * given page, attachProgress must run before flushProgress, or its flushes are ignored.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ScrollView
import android.widget.TextView
import cn.ms.pages.replica.R
import cn.ms.pages.replica.data.ServiceLocator
import cn.ms.pages.replica.data.db.HistoryEntity
import cn.ms.pages.replica.feature.reader.ReaderSettings
import cn.ms.pages.replica.feature.reader.ReaderSettingsStore
import cn.ms.pages.replica.feature.reader.ReaderTheme
import cn.ms.pages.replica.pages.ActivityAi1KanShu
import cn.ms.pages.replica.ui.behavior.PageActions
import cn.ms.pages.replica.ui.settings.Prefs
import java.io.File

/**
 * 阅读页附加功能：皮肤（主题 / 夜间 / 壁纸背景 / 字号行距）、目录、长按设置、双击换主题、
 * 点按或音量键翻页、自动阅读、阅读进度（章节 + 滚动位置，存进 history 表）。
 * 壁纸背景路径存在 SharedPreferences「longniu_reader」。
 */
object ReadingExtras {

    private const val PREF = "longniu_reader"
    private const val KEY_BG_IMAGE = "bg_image"
    /**
     * The order of these labels is the order shown in the page-mode dialog. The chosen label is
     * passed to PageActions as it stands.
     */
    private val PAGE_MODES = arrayOf("左翻页", "右翻页", "底部翻页", "音量键翻页")
    /**
     * The toast looks these up by ReaderTheme ordinal, so the array has to follow the enum's
     * order.
     */
    private val THEME_NAMES = arrayOf("白", "黑", "橙", "绿")

    /**
     * Bound to the main looper, so auto-read steps run on the UI thread alongside the view calls
     * they make.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null while an auto-read step is scheduled. The long-press menu uses this to choose
     * between its start and stop labels.
     */
    private var autoRead: Runnable? = null
    /**
     * Used only in the long-press dialog's title. It is empty until setBookTitle is called.
     */
    private var bookTitle = ""
    /** 最近进入的阅读页（书, 章）：换章时新页先进、旧页后离屏，旧页不再回写进度。 */
    private var shown: Pair<Long, Int>? = null

    /**
     * Uses the application context so the preferences lookup does not hold on to the activity.
     */
    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** 当前阅读背景图；没设或文件已不在时为 null。 */
    fun backgroundImagePath(ctx: Context): String? =
        prefs(ctx).getString(KEY_BG_IMAGE, null)?.takeIf { File(it).isFile }

    fun setBackgroundImage(ctx: Context, path: String) {
        // apply() writes asynchronously. A later read in this process still sees the new value at
        // once.
        prefs(ctx).edit().putString(KEY_BG_IMAGE, path).apply()
    }

    fun clearBackgroundImage(ctx: Context) {
        prefs(ctx).edit().remove(KEY_BG_IMAGE).apply()
    }

    fun setBookTitle(title: String) {
        bookTitle = title
    }

    /** 主题色 + 背景图 + 字号行距边距；「夜间」开关（yeJianClick）压过所选主题和背景图。 */
    fun applySkin(activity: Activity, root: View, settings: ReaderSettings) {
        // When the night flag is on, it overrides both the chosen theme and the background image.
        val night = Prefs.getBool(activity, "yeJian")
        val theme = if (night) ReaderTheme.BLACK else ReaderTheme.of(settings.backgroundIndex)
        // The background goes on root's first child when root is a ViewGroup, and on root itself
        // otherwise.
        val page = (root as? ViewGroup)?.getChildAt(0) ?: root
        // BitmapFactory.decodeFile returns null for a file it cannot decode, and the theme colour
        // is then used instead.
        val image = if (night) null else backgroundImagePath(activity)?.let { BitmapFactory.decodeFile(it) }
        if (image != null) page.background = BitmapDrawable(activity.resources, image)
        else page.setBackgroundColor(theme.background)
        // Converts dp settings to pixels. For example, 16 dp at density 2.75 gives 44 px after
        // toInt truncation.
        val d = activity.resources.displayMetrics.density
        root.findViewById<TextView>(R.id.neiRongId)?.apply {
            setTextColor(theme.text)
            textSize = settings.fontSizeSp.toFloat()
            // Extra spacing is 0, so only the multiplier changes the line height.
            setLineSpacing(0f, settings.lineSpacingMult)
            val h = (settings.horizontalPaddingDp * d).toInt()
            val v = (settings.verticalPaddingDp * d).toInt()
            setPadding(h, v, h, v)
        }
        // The clock, battery and secondary labels use the theme's secondaryText colour. Any of
        // these ids missing from the layout is skipped.
        listOf(R.id.shiJianId, R.id.dianLiangId, R.id.xxlText1Id).forEach {
            root.findViewById<TextView>(it)?.setTextColor(theme.secondaryText)
        }
        activity.window?.apply {
            // Each flag is set or cleared on every call, so turning a setting off takes effect at
            // the next applySkin.
            if (settings.keepScreenOn) addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // 隐藏状态栏：阅读设置或 yinCangClick 开关
            if (settings.hideStatusBar || Prefs.getBool(activity, "yinCang")) addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            else clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    /** 「目录」：页面上没有这个入口就加在「下一章」旁边；点开列出全部章节，当前章勾选。 */
    fun attachToc(activity: Activity, root: View, titles: List<String>, current: Int, onPick: (Int) -> Unit) {
        // An existing 目录 view is reused. Otherwise a new one is added right after 下一章 in the same
        // parent. If neither view exists, or 下一章 has no ViewGroup parent, no entry is added.
        val entry = findByText(root, "目录") ?: run {
            val next = findByText(root, "下一章") ?: return
            val row = next.parent as? ViewGroup ?: return
            TextView(activity).apply {
                text = "目录"
                // The new entry copies 下一章's padding so the two line up in the row.
                setPadding(next.paddingLeft, next.paddingTop, next.paddingRight, next.paddingBottom)
                row.addView(this, row.indexOfChild(next) + 1)
            }
        }
        // titles and current are captured when this is attached, so the dialog marks the chapter
        // that was current then. Calling attachToc again replaces the listener.
        entry.setOnClickListener {
            AlertDialog.Builder(activity)
                .setTitle("目录（${titles.size} 章）")
                .setSingleChoiceItems(titles.toTypedArray(), current) { d, which ->
                    d.dismiss()
                    // The dialog is dismissed before onPick runs, so a callback that opens a new
                    // page does not leave the dialog behind.
                    onPick(which)
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    /** 长按正文：字号、行距、翻页方式、自动阅读；「自动滚屏」开关（gunDongClick）开着时进页即自动阅读。 */
    fun attachLongPressConfig(activity: Activity, root: View) {
        // One store serves every action in this page's menu. Each action reloads the settings
        // through it.
        val store = ReaderSettingsStore(activity)
        root.findViewById<View>(R.id.neiRongId)?.setOnLongClickListener {
            // The last label is worked out each time the menu opens, so it matches whether
            // auto-read is running at that moment.
            val items = arrayOf("字号 +", "字号 −", "行距", "翻页方式", if (autoRead == null) "自动阅读" else "停止自动阅读")
            AlertDialog.Builder(activity)
                .setTitle(if (bookTitle.isEmpty()) "阅读设置" else "《$bookTitle》阅读设置")
                .setItems(items) { _, which ->
                    when (which) {
                        // Each tap changes the font size by 2 sp. This code applies no upper or
                        // lower bound.
                        0 -> store.update { it.copy(fontSizeSp = it.fontSizeSp + 2) }
                        1 -> store.update { it.copy(fontSizeSp = it.fontSizeSp - 2) }
                        // 1.0 → 1.25 → … → 2.0 → 1.0
                        2 -> store.update { it.copy(lineSpacingMult = if (it.lineSpacingMult >= 2f) 1f else it.lineSpacingMult + 0.25f) }
                        // A second dialog lists PAGE_MODES, and the chosen label is handed to
                        // PageActions.setPageMode.
                        3 -> AlertDialog.Builder(activity).setTitle("翻页方式")
                            .setItems(PAGE_MODES) { _, i -> PageActions.setPageMode(activity, PAGE_MODES[i]) }
                            .show()
                        else -> {
                            // on is true when auto-read is currently off. The gunDong pref is
                            // saved so that a later page starts auto-read on its own.
                            val on = autoRead == null
                            Prefs.setBool(activity, "gunDong", on)
                            if (on) startAutoRead(activity, root) else detachAutoRead()
                        }
                    }
                    // The skin is reapplied after every item, even those that change no skin
                    // setting, using settings freshly loaded from the store.
                    applySkin(activity, root, store.load())
                }
                .show()
            // Returning true consumes the long press, so the text view does not also handle it.
            true
        }
        // With the gunDong pref on, auto-read starts as soon as the page is set up.
        if (Prefs.getBool(activity, "gunDong")) startAutoRead(activity, root)
    }

    /**
     * 双击正文换下一个主题（白→黑→橙→绿），黑色即夜间；单击按翻页方式（fanYeMoShi）翻一屏，
     * 「音量键翻页」时由音量键翻。
     */
    fun attachDoubleTapTheme(activity: Activity, root: View) {
        // Both the text view and the scroll view are required. Without either one, no tap,
        // double-tap or volume-key handling is attached.
        val text = root.findViewById<View>(R.id.neiRongId) ?: return
        val scroll = root.findViewById<ScrollView>(R.id.huaDongId) ?: return
        val detector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                val store = ReaderSettingsStore(activity)
                val all = ReaderTheme.entries
                // The night flag counts as black even when the stored index names another theme.
                val cur = if (Prefs.getBool(activity, "yeJian")) ReaderTheme.BLACK else ReaderTheme.of(store.load().backgroundIndex)
                // The next theme is the entry after the current one in ReaderTheme.entries,
                // wrapping from the last entry back to the first.
                val next = all[(all.indexOf(cur) + 1) % all.size]
                // The night flag is set only when the new theme is BLACK, so leaving black also
                // turns night mode off.
                Prefs.setBool(activity, "yeJian", next == ReaderTheme.BLACK)
                // update returns the new settings, which go straight to applySkin without
                // reloading.
                applySkin(activity, root, store.update { it.copy(backgroundIndex = next.id) })
                PageActions.toast(activity, "阅读主题：${THEME_NAMES[next.ordinal]}")
                return true
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // With no saved mode, the right half of the screen turns forward. In 左翻页 the left
                // half turns forward. In 底部翻页 the tap's y is taken relative to the visible area:
                // scrollY 1000, height 800 and a tap at y 1500 gives 500, which is more than 400,
                // so the page turns forward. In 音量键翻页 a tap does nothing.
                val forward = when (Prefs.getString(activity, "fanYeMoShi", "右翻页")) {
                    "左翻页" -> e.x < scroll.width / 2f
                    "底部翻页" -> e.y - scroll.scrollY > scroll.height / 2f
                    "音量键翻页" -> return false
                    else -> e.x >= scroll.width / 2f
                }
                turnPage(scroll, forward)
                return true
            }
        })
        // The listener returns false, so the text view and the ScrollView still get the touch for
        // scrolling and long-press.
        text.setOnTouchListener { _, ev -> detector.onTouchEvent(ev); false }
        // The scroll view has to hold focus to receive the volume-key events below.
        scroll.isFocusableInTouchMode = true
        scroll.requestFocus()
        scroll.setOnKeyListener { _, code, ev ->
            val volume = code == KeyEvent.KEYCODE_VOLUME_DOWN || code == KeyEvent.KEYCODE_VOLUME_UP
            // Other keys, and volume keys in any other mode, are not consumed and keep their
            // normal effect.
            if (!volume || Prefs.getString(activity, "fanYeMoShi") != "音量键翻页") return@setOnKeyListener false
            // Only key-down turns a page: volume-down goes forward and volume-up goes back. Key-up
            // is consumed too, so the system volume stays unchanged.
            if (ev.action == KeyEvent.ACTION_DOWN) turnPage(scroll, code == KeyEvent.KEYCODE_VOLUME_DOWN)
            true
        }
    }

    /**
     * 进页：没指定章节（PageActions.openBook 不带 chapterIndex）时回到上次读到的章节；
     * 同一章则滚回上次位置；随后把这一章记为进度。
     */
    fun attachProgress(activity: Activity, root: View, bookId: Long, index: Int) {
        // The saved history is read synchronously on the calling thread.
        val saved = ServiceLocator.histories(activity).ofSync(bookId)
        // A redirect happens only when the intent names no chapter. The reader is relaunched at
        // the saved chapter and this page finishes. The method returns before shown is set, so
        // this page never writes progress.
        if (saved != null && saved.chapterIndex != index && activity.intent?.hasExtra(PageArgs.EXTRA_CHAPTER_INDEX) != true) {
            activity.startActivity(PageArgs.toChapter(Intent(activity, ActivityAi1KanShu::class.java), bookId, saved.chapterIndex))
            activity.finish()
            return
        }
        // Marks this page as the current one, so a flush from the previous page is ignored from
        // now on.
        shown = bookId to index
        val scroll = root.findViewById<ScrollView>(R.id.huaDongId)
        val text = root.findViewById<TextView>(R.id.neiRongId)
        // The scroll position is restored only for the same chapter, and only when a position past
        // 0 was saved.
        if (saved != null && saved.chapterIndex == index && saved.position > 0 && scroll != null && text != null) {
            // Posted so the text has been laid out. If layout is still null when the post runs,
            // the restore is skipped.
            scroll.post {
                val layout = text.layout ?: return@post
                // The saved position is a character offset, clamped to the current text length.
                // For example, an offset of 5000 in a 3000-character text maps to offset 3000, the
                // last line.
                val line = layout.getLineForOffset(saved.position.coerceAtMost(text.length()))
                // text.top is added because the text view may not start at the top of the scroll
                // content.
                scroll.scrollTo(0, text.top + layout.getLineTop(line))
            }
        }
        // Progress is recorded straight away, so opening a chapter saves it even if the user never
        // scrolls.
        flushProgress(activity, root, bookId, index)
    }

    /** 记进度：章节 + 屏幕顶端那一行的字符位置；每本书只留一条记录。 */
    fun flushProgress(activity: Activity, root: View, bookId: Long, index: Int) {
        // Pair equality check. An older page that is still being torn down matches no longer and
        // writes nothing.
        if (shown != bookId to index) return
        val scroll = root.findViewById<ScrollView>(R.id.huaDongId)
        val layout = root.findViewById<TextView>(R.id.neiRongId)?.layout
        // The position is the first character of the line at the top of the viewport. It is 0 when
        // the views or the layout are missing.
        val position = if (scroll != null && layout != null) layout.getLineStart(layout.getLineForVertical(scroll.scrollY)) else 0
        val histories = ServiceLocator.histories(activity)
        // Reusing the existing row's id makes saveSync update it instead of adding a row, and
        // durationMs carries over.
        val old = histories.ofSync(bookId)
        // chapterId is 0 when no chapter row exists for this index.
        val chapterId = ServiceLocator.chapters(activity).findByIndexSync(bookId, index)?.id ?: 0L
        histories.saveSync(
            HistoryEntity(
                id = old?.id ?: 0L,
                bookId = bookId,
                chapterId = chapterId,
                chapterIndex = index,
                position = position,
                durationMs = old?.durationMs ?: 0L,
                updatedAt = System.currentTimeMillis(),
            )
        )
    }

    /**
     * When nothing is scheduled, this only clears the field.
     */
    fun detachAutoRead() {
        autoRead?.let(handler::removeCallbacks)
        autoRead = null
    }

    /** 自动阅读：每隔 autoReadIntervalMs（按滚动速度 gunDongSuDu 1~10 缩放，3 为原速）翻一屏，读到章尾进下一章。 */
    private fun startAutoRead(activity: Activity, root: View) {
        // Any earlier runnable is cancelled first, so at most one auto-read loop exists.
        detachAutoRead()
        val scroll = root.findViewById<ScrollView>(R.id.huaDongId) ?: return
        // The delay is interval × 3 / speed, with speed at least 1. With a 6000 ms interval: speed
        // 3 gives 6000 ms, speed 6 gives 3000 ms, and speed 1 gives 18000 ms.
        val delay = ReaderSettingsStore(activity).load().autoReadIntervalMs * 3 / Prefs.getInt(activity, "gunDongSuDu", 3).coerceAtLeast(1)
        val step = object : Runnable {
            override fun run() {
                // The step reschedules itself only while a page can still be turned forward. At
                // the chapter's end it clears autoRead and clicks 下一章. gunDong stays on, so
                // attachLongPressConfig on the next page starts auto-read again.
                if (turnPage(scroll, true)) handler.postDelayed(this, delay)
                else {
                    autoRead = null
                    findByText(root, "下一章")?.performClick()
                }
            }
        }
        autoRead = step
        handler.postDelayed(step, delay)
    }

    /** 翻一屏（留一行重叠）；已到章尾 / 章首翻不动时返回 false。 */
    private fun turnPage(scroll: ScrollView, forward: Boolean): Boolean {
        // Direction 1 checks for room below the current position, and -1 checks for room above it.
        if (!scroll.canScrollVertically(if (forward) 1 else -1)) return false
        // Scrolls 90% of the view's height, so a 1000 px view moves 900 px and keeps 100 px of the
        // last screen visible.
        scroll.smoothScrollBy(0, (if (forward) 1 else -1) * scroll.height * 9 / 10)
        return true
    }

    private fun findByText(root: View, label: String): View? =
        ArrayList<View>().also { root.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()
}
