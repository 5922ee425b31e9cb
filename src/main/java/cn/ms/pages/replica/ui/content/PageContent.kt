/*
 * Binds data to each screen by layout id: a load function runs on a background thread once the
 * app's seed data is ready, then an apply function fills the views on the UI thread, but only
 * while the activity is alive. The apply functions attach listeners that call the local book,
 * chapter, history and download repositories, the Playback singleton and the remote source engine.
 * Remote books pass between screens through RemoteBridge fields: search or recents set the pending
 * book, the chapter loader sets the chapter text and index, and the detail and reading pages read
 * them in that order. The main shell swaps in each tab through the same bind path, so every tab
 * switch reloads that tab's data.
 */
package cn.ms.pages.replica.ui.content

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.BatteryManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.LinearInterpolator
import android.widget.AdapterView
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import cn.ms.pages.replica.R
import cn.ms.pages.replica.ReplicaApp
import cn.ms.pages.replica.activity.BaseActivity
import cn.ms.pages.replica.activity.NavMap
import cn.ms.pages.replica.data.ServiceLocator
import cn.ms.pages.replica.data.db.BookEntity
import cn.ms.pages.replica.data.db.ChapterTitle
import cn.ms.pages.replica.data.db.DownloadEntity
import cn.ms.pages.replica.data.repo.BookRepository
import cn.ms.pages.replica.feature.playback.PlayerPrefs
import cn.ms.pages.replica.feature.playback.SleepTimer
import cn.ms.pages.replica.feature.reader.ReaderSettingsStore
import cn.ms.pages.replica.feature.source.BookSource
import cn.ms.pages.replica.feature.source.LegadoClient
import cn.ms.pages.replica.feature.source.LegadoEngine
import cn.ms.pages.replica.feature.source.RemoteBridge
import cn.ms.pages.replica.feature.source.RemoteCache
import cn.ms.pages.replica.feature.source.RemoteRecents
import cn.ms.pages.replica.feature.source.SearchItem
import cn.ms.pages.replica.feature.source.SourceIo
import cn.ms.pages.replica.feature.source.SourceStore
import cn.ms.pages.replica.feature.source.TocItem
import cn.ms.pages.replica.pages.ActivityAi1KanShu
import cn.ms.pages.replica.pages.ActivityAiBoFang
import cn.ms.pages.replica.pages.ActivityAiKanShu1BenDi
import cn.ms.pages.replica.pages.ActivityLiuLanX5
import cn.ms.pages.replica.pages.ActivityWangPan
import cn.ms.pages.replica.pages.ActivityXiaoGongJu
import cn.ms.pages.replica.pages.ActivityYinYueBenDi
import cn.ms.pages.replica.pages.ActivityYinYueTuiJian
import cn.ms.pages.replica.pages.ActivityZhuanJi
import cn.ms.pages.replica.pages.ActivityZhuanJiXiaZai
import cn.ms.pages.replica.ui.AnnounceDialog
import cn.ms.pages.replica.ui.adapter.BookItem
import cn.ms.pages.replica.ui.adapter.BookListAdapter
import cn.ms.pages.replica.ui.adapter.CategoryChipAdapter
import cn.ms.pages.replica.ui.adapter.CategoryItem
import cn.ms.pages.replica.ui.adapter.ChapterAdapter
import cn.ms.pages.replica.ui.adapter.Covers
import cn.ms.pages.replica.ui.adapter.DownloadAdapter
import cn.ms.pages.replica.ui.adapter.DownloadItem
import cn.ms.pages.replica.ui.adapter.JiLuDeleteAdapter
import cn.ms.pages.replica.ui.adapter.SimpleTextAdapter
import cn.ms.pages.replica.ui.adapter.TextItem
import cn.ms.pages.replica.ui.adapter.WangPanAdapter
import cn.ms.pages.replica.ui.adapter.WangPanItem
import cn.ms.pages.replica.ui.adapter.XiaoGongJuAdapter
import cn.ms.pages.replica.ui.adapter.XiaoGongJuItem
import cn.ms.pages.replica.ui.adapter.XuanJiAdapter
import cn.ms.pages.replica.ui.adapter.XuanJiItem
import cn.ms.pages.replica.ui.adapter.YinYueAdapter
import cn.ms.pages.replica.ui.adapter.YinYueItem
import cn.ms.pages.replica.ui.behavior.Dialogs
import cn.ms.pages.replica.ui.behavior.PageActions
import cn.ms.pages.replica.ui.behavior.ScanActions
import cn.ms.pages.replica.ui.content.DataMap.toBookItem
import cn.ms.pages.replica.ui.content.DataMap.toDownloadItem
import cn.ms.pages.replica.ui.content.DataMap.toJiLuDeleteItem
import cn.ms.pages.replica.ui.playback.Playback
import cn.ms.pages.replica.ui.player.SleepDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref

/**
 * 统一页面内容绑定：每个 layout 一个加载+绑定器，供 Activity 与 Fragment 共用。
 * 数据在后台线程加载，不阻塞 UI。
 *
 * 页面内容：各页的数据加载（load）与视图绑定（apply）。
 *
 * 本地书数据从 [ServiceLocator] 的 repo 读取。
 *
 * A single process-wide instance; its fields are shared by every screen that uses it.
 */
object PageContent {

    /** 书源加载超时（毫秒）。 */
    private const val SOURCE_TIMEOUT_MS = 15_000L

    /**
     * Holds the latest remote search; searchRemote cancels it before launching another, which also
     * cancels that search's per-source children, so an older keyword stops rendering results.
     */
    private var searchJob: Job? = null

    /**
     * The load result reaches apply only as Any, so each apply must cast it back to what its
     * paired load returns; a mismatch fails only at run time. A load may return null; bind then
     * skips apply.
     */
    private class Binder(
        val load: (Context) -> Any?,
        val apply: (Activity, View, Any) -> Unit
    )

    /** 按布局 ID 查找页面的加载与绑定函数。 */
    private val BINDERS: Map<Int, Binder> = mapOf(
        R.layout.activity_main to Binder(::loadMain, ::applyMain),
        R.layout.frame_shou_ye to Binder(::loadHome, ::applyHome),
        R.layout.frame_tui_jian to Binder(::loadTuiJian, ::applyTuiJian),
        R.layout.frame_ji_lu to Binder(::loadJiLu, ::applyJiLu),
        R.layout.frame_zhang_hao to Binder(::loadZhangHao, ::applyZhangHao),
        R.layout.activity_sou_suo to Binder(::loadSearch, ::applySearch),
        R.layout.activity_shou_cang_sou_suo to Binder(::loadFavorites, ::applyFavorites),
        R.layout.activity_zhuan_ji to Binder(::loadZhuanJi, ::applyZhuanJi),
        R.layout.activity_zhuan_ji_xia_zai to Binder(BookIdLoader, ::applyZhuanJiXiaZai),
        R.layout.activity_ai_bo_fang to Binder(::loadPlayer, ::applyPlayer),
        R.layout.activity_xia_zai_guan_li to Binder(::loadDownloads, ::applyDownloads),
        R.layout.activity_yin_yue_bendi to Binder(::loadLocalMusic, ::applyLocalMusic),
        R.layout.activity_sao_ma_er_wei to Binder({ ScanResultLoader(it) ?: "" }, ::applySaoMaErWei),
        R.layout.activity_zi_yuan to Binder(::loadSources, ::applySources),
        R.layout.activity_ji_lu_delete to Binder(::loadHistoryDelete, ::applyHistoryDelete),
        R.layout.activity_wang_pan to Binder(::loadWangPan, ::applyWangPan),
        R.layout.activity_xiao_gong_ju to Binder(::loadTools, ::applyTools),
        R.layout.activity_ai_kan_shu1_ben_di to Binder(::loadLocalBooks, ::applyLocalBooks),
        R.layout.activity_ai_kan_shu2_ben_di to Binder(::loadLocalBooks, ::applyLocalBooks),
        R.layout.activity_ai_1kan_shu to Binder(::loadReading, ::applyReading),
        R.layout.activity_xia_zai_liebiao to Binder(CacheListLoader, CacheListApplier),
        R.layout.activity_jing_hua to Binder(JingHuaLoader, JingHuaApplier),
        R.layout.activity_jing_hua_guan_li to Binder(JingHuaManageLoader, JingHuaManageApplier),
        R.layout.activity_she_zhi to Binder(SettingsLoader, SettingsApplier),
        R.layout.activity_bei_jing to Binder(BackgroundLoader, BackgroundApplier),
        R.layout.activity_ke_fu to Binder(KeFuLoader, KeFuApplier),
        R.layout.activity_zhu_bo to Binder(ZhuBoLoader, ZhuBoApplier),
        R.layout.activity_yin_yue_tuijian to Binder(MusicRecLoader, MusicRecApplier),
        R.layout.activity_bi_zhi to Binder(WallpaperLoader, WallpaperApplier),
        R.layout.activity_wang_pan_123 to Binder(Wp123Loader, Wp123Applier),
        R.layout.activity_wen_jian_guan_li to Binder(FileManagerLoader, FileManagerApplier)
    )

    /**
     * The home grid shows these entries in this order, and each grid item's id is its index here.
     * HomeSiteClick is given the whole payload so a tapped position can be matched back to an
     * entry. Several names share ActivityZhuanJi as their target.
     */
    private val HOME_SITES = listOf(
        SiteEntry("音乐推荐", ActivityYinYueTuiJian::class.java),
        SiteEntry("三毛看书推荐", ActivityZhuanJi::class.java),
        SiteEntry("小中听书推荐", ActivityZhuanJi::class.java),
        SiteEntry("小兔听书推荐", ActivityZhuanJi::class.java),
        SiteEntry("小兰听书推荐", ActivityZhuanJi::class.java),
        SiteEntry("小蜻听书推荐", ActivityZhuanJi::class.java),
        SiteEntry("小博听书推荐", ActivityZhuanJi::class.java),
        SiteEntry("收音机", ActivityYinYueBenDi::class.java),
        SiteEntry("百度网盘", ActivityWangPan::class.java),
        SiteEntry("本地音乐", ActivityYinYueBenDi::class.java),
        SiteEntry("本地看书", ActivityAiKanShu1BenDi::class.java),
        SiteEntry("小工具", ActivityXiaoGongJu::class.java)
    )

    /**
     * Labels for the tools grid; loadTools uses each label's list position as its item id, so
     * reordering this list changes the ids.
     */
    private val TOOLS = listOf(
        "TTS 朗读", "文件导入", "备份恢复", "净化规则",
        "书源管理", "缓存清理", "夜间模式", "字号设置",
        "翻页方式", "朗读引擎", "网络诊断", "关于"
    )

    /**
     * Shown below the summary row only when no sources are stored. Its key "__import__" is a
     * sentinel that the click and long-click handlers treat as an import request, not as a real
     * source key.
     */
    private val emptySourceRow = SourceRow("＋ 从剪贴板导入书源", "__import__", true)

    /**
     * 阅读传递包：书籍、章节标题、章节索引与总数、正文以及收藏状态。
     */
    data class ReadingPayload(
        val book: BookEntity?,
        val chapterTitle: String,
        val index: Int,
        val total: Int,
        val content: String,
        val favorite: Boolean,
    )

    /**
     * 搜索传递包：关键词、搜索结果、热词与搜索历史。
     */
    private data class SearchPayload(
        val keyword: String,
        val results: List<BookEntity>,
        val hotWords: List<String>,
        val history: List<String>,
    )

    /**
     * categories is sorted and contains no empty names; groups maps each of them to its books in
     * the same order, because associateWith keeps insertion order.
     */
    data class TuiJianPayload(
        val categories: List<String>,
        val groups: Map<String, List<BookEntity>>
    )

    internal data class WangPanPayload(val items: List<WangPanItem>)

    /**
     * Carries the fixed account line and notice text built by loadZhangHao.
     */
    private data class ZhangHaoPayload(val account: String, val notice: String)

    /**
     * book is null only when the repository has no books at all; favorite is book.isFavorite as
     * read at load time.
     */
    private data class ZhuanJiPayload(
        val book: BookEntity?,
        val chapters: List<ChapterTitle>,
        val favorite: Boolean
    )

    /**
     * Keeps at most MAX recent search keywords in a single shared-preferences string, joined with
     * a control-character separator.
     */
    private object SearchHistory {
        private const val MAX = 10
        private const val SP = "replica_search"
        private const val KEY = "history"

        fun push(context: Context, keyword: String) {
            // The new keyword goes first and distinct keeps the first occurrence, so a repeated
            // keyword moves to the front: history [a, b, c] plus b becomes [b, a, c]. Then only
            // the first 10 are kept.
            val next = (listOf(keyword) + read(context)).distinct().take(MAX)
            context.getSharedPreferences(SP, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY, next.joinToString("\u0001"))
                .apply()
        }

        fun read(context: Context): List<String> {
            val raw = context.getSharedPreferences(SP, Context.MODE_PRIVATE)
                .getString(KEY, "")
                .orEmpty()
            // Blank pieces are dropped, so the empty default and any empty segment produce no
            // entries.
            return raw.split('\u0001').filter { it.isNotBlank() }.take(MAX)
        }
    }

    // 站点入口：名称与可选的目标 Activity。
    internal data class SiteEntry(val name: String, val target: Class<out Activity>?)

    /**
     * One row of the source list. key is a source key, or one of the sentinels "__summary__" and
     * "__import__" used for the synthetic rows.
     */
    data class SourceRow(val title: String, val key: String, val enabled: Boolean)

    /** Activity 直接干；Fragment 用 Activity 干但以其 context 读数据。 */
    fun install(activity: Activity, layoutId: Int) {
        /**
         * Binds against the activity's content root. Unlike installIn and installInto, this path
         * does no NavMap binding.
         */
        val root = activity.findViewById<View>(android.R.id.content) ?: return
        bind(activity, activity, root, layoutId)
    }

    fun installIn(fragment: Fragment, root: View, layoutId: Int) {
        // A fragment that is not attached has no context or activity, and in that case nothing is
        // bound.
        val ctx = fragment.context ?: return
        val activity = fragment.activity ?: return
        // Navigation listeners are attached synchronously before the background load starts, so
        // they work even if the load fails.
        NavMap.bindAll(activity, layoutId, root)
        bind(ctx, activity, root, layoutId)
    }

    /** 把任意 frame layout（应用内容区）挂进宿主的 container。 */
    fun installInto(activity: Activity, container: ViewGroup, layoutId: Int) {
        // Removes the previous tab's view so the container holds only one frame at a time.
        container.removeAllViews()
        val inflated = LayoutInflater.from(activity).inflate(layoutId, container, false)
        container.addView(inflated)
        NavMap.bindAll(activity, layoutId, inflated)
        bind(activity, activity, inflated, layoutId)
    }

    private fun bind(context: Context, activity: Activity, root: View, layoutId: Int) {
        /**
         * A layout with no binder is shown as inflated with no data bound.
         */
        val binder = BINDERS[layoutId] ?: return
        // Each bind starts its own thread and nothing cancels it. The alive check on the UI thread
        // is what keeps a late result from touching a closed screen.
        Thread {
            // A failure while waiting for seed data is ignored, and loading goes on.
            runCatching { ReplicaApp.awaitSeed() }      // 等种子数据就绪
            // A load that throws is logged, and a null result ends the thread, so apply never
            // receives null. The QR layout's loader turns null into an empty string, so its apply
            // still runs and shows the empty state.
            val payload = runCatching { binder.load(context) }
                .onFailure { Log.w("PageContent", "load failed: $layoutId", it) }.getOrNull() ?: return@Thread
            activity.runOnUiThread {
                // Both flags are checked because the posted block can run after the user has left
                // the screen.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                runCatching { binder.apply(activity, root, payload) }
                    .onFailure { Log.w("PageContent", "apply failed: $layoutId", it) }
            }
        }.start()
    }

    /**
     * The shell needs no data, but Unit is non-null, so applyMain still runs.
     */
    private fun loadMain(context: Context): Any = Unit

    /** 主壳：按所选底栏把对应栏目内容切进 fragmentId，并显示最近收听的转盘封面。 */
    private fun applyMain(activity: Activity, root: View, data: Any) {
        val container = root.findViewById<ViewGroup>(R.id.fragmentId) ?: return
        val tabs = intArrayOf(
            R.layout.frame_shou_ye, R.layout.frame_tui_jian,
            R.layout.frame_ji_lu, R.layout.frame_zhang_hao
        )
        // current starts at 0 while the container is still empty, so the first openTab(0) installs
        // the home tab. After that, tapping the tab already shown is ignored by the guard.
        var current = 0
        fun openTab(i: Int) {
            if (i == current && container.childCount > 0) return
            // Each switch reinflates the tab and reloads its data through installInto, so tab
            // state is rebuilt, not kept.
            current = i; installInto(activity, container, tabs[i])
        }
        openTab(0)   // 首屏：首页

        // Only the four known button ids switch tabs; any other checked id is ignored.
        root.findViewById<RadioGroup>(R.id.tabs_rg)?.setOnCheckedChangeListener { _, checkedId ->
            Log.d("MainTabs", "checked=$checkedId shouYe=${R.id.shouYeButId} tuiJian=${R.id.tuiJianButId} jiLu=${R.id.jiLuButId} zhang=${R.id.zhanghHaoButId}")
            when (checkedId) {
                R.id.shouYeButId -> openTab(0)
                R.id.tuiJianButId -> openTab(1)
                R.id.jiLuButId -> openTab(2)
                R.id.zhanghHaoButId -> openTab(3)
            }
        }
        Log.d("MainTabs", "listener attached, tabs_rg=${root.findViewById<View>(R.id.tabs_rg) != null}")

        // 图片入口点按 → 播放页。
        root.findViewById<View>(R.id.tuPianImageId)?.setOnClickListener {
            activity.startActivity(Intent(activity, ActivityAiBoFang::class.java))
        }

        // 右侧转盘：最近收听有封面则圆形慢转，否则首字圆形占位；点它 = 打开播放页。
        Thread {
            runCatching { ReplicaApp.awaitSeed() }
            // Reads only the single most recent history entry. A failure leaves recent null, and
            // the rotating view is then hidden.
            val recent: BookEntity? = runCatching {
                ServiceLocator.histories(activity).recentSync(1).firstOrNull()?.book
            }.getOrNull()
            activity.runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                val bo = root.findViewById<ImageView>(R.id.xuanZhuanBoId)
                // With no history the cover view is removed from layout. With history it is
                // clipped to a circle and shows either the cover or a letter disc.
                if (recent == null) {
                    bo?.visibility = View.GONE
                } else if (bo != null) {
                    circle(bo)
                    bo.scaleType = ImageView.ScaleType.CENTER_CROP
                    // A blank title falls back to a fixed one-character label before disc takes
                    // its first character.
                    if (recent.coverPath.isNullOrBlank()) {
                        // 有记录但无图：圆形彩底占位 + 书名首字。
                        bo.setImageDrawable(disc(bo, recent.title.ifBlank { "听" }))
                    } else {
                        Covers.load(bo, recent.coverPath)
                        spin(bo)   // 封面圆形 + 缓慢转
                    }
                    bo.setOnClickListener { activity.startActivity(Intent(activity, ActivityAiBoFang::class.java)) }
                }
                root.findViewById<View>(R.id.xuanZhuanKanId)?.visibility = View.GONE   // 隐藏右侧文字卡，只留转圈封面
            }
        }.start()
    }

    /**
     * Clips the view to an oval matching its bounds, which for a square view is a circle. The
     * provider reads the current width and height each time the outline is requested.
     */
    private fun circle(iv: ImageView) {
        iv.clipToOutline = true
        iv.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, outline: Outline) { outline.setOval(0, 0, v.width, v.height) }
        }
    }

    /** 圆形彩底占位：按名字取色 + 居中首字，尺寸取控件宽（无则 180），供无封面时显示。 */
    private fun disc(iv: View, name: String): BitmapDrawable {
        // A view that has not been laid out has width 0, which selects the fallback. For example,
        // a 240-pixel view gives a 240 by 240 bitmap with a text size of about 100.8.
        val size = if (iv.width > 0) iv.width else 180
        val colors = intArrayOf(0xFF3E6B8A.toInt(), 0xFF7A5C9E.toInt(), 0xFF8A6B3E.toInt(), 0xFF3E8A6B.toInt(), 0xFF8A3E5C.toInt())
        // Masking the sign bit keeps the index non-negative, so a given name always gets the same
        // one of the five colors.
        val bg = colors[(name.hashCode() and 0x7fffffff) % colors.size]
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp).apply { drawColor(bg) }
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = size * 0.42f; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER
        }
        val fm = p.fontMetrics
        // Only the first character is drawn. Subtracting half of ascent plus descent from the
        // center moves the baseline so that the glyph sits centered vertically.
        canvas.drawText(name.take(1), size / 2f, size / 2f - (fm.ascent + fm.descent) / 2f, p)
        return BitmapDrawable(iv.resources, bmp)
    }

    /** 12s 匀速转一圈循环（封面慢转）。 */
    private fun spin(iv: ImageView) {
        // The animator is not stored anywhere, so nothing in this code stops or cancels it.
        ObjectAnimator.ofFloat(iv, "rotation", 0f, 360f).apply {
            duration = 12000L; repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator(); start()
        }
    }

    /**
     * Home data is the fixed site list; nothing is read from storage.
     */
    private fun loadHome(context: Context): HomePayload =
        HomePayload(HOME_SITES)

    /** 首页：显示一次公告、隐藏红包区块，站点按名字分 2 列展示。 */
    private fun applyHome(activity: Activity, root: View, data: Any) {
        val p = data as HomePayload
        // Posted so the dialog opens after the view is attached. AnnounceDialog decides whether it
        // has already been shown.
        root.post { AnnounceDialog.showOnce(activity) }   // 显示一次公告
        // 隐藏红包雨区块。
        root.findViewById<View?>(R.id.hongBaoId)?.visibility = View.GONE
        root.findViewById<View?>(R.id.hongBaoGridId)?.visibility = View.GONE
        root.findViewById<View?>(R.id.hongBaoTextId)?.visibility = View.GONE

        // 首页活动区域：按站点名分 2 列。
        val items = p.sites.mapIndexed { i, s -> XiaoGongJuItem(i.toLong(), s.name) }
        // Each grid item's id is the site's index, which matches the HOME_SITES order.
        root.findViewById<GridView?>(R.id.tuiJianQuYuId)?.apply {
            numColumns = 2
            adapter = XiaoGongJuAdapter(activity, items, HomeSiteClick(p, activity))
        }
    }

    /**
     * Returns fixed text; no account storage is read.
     */
    private fun loadZhangHao(context: Context): ZhangHaoPayload {
        return ZhangHaoPayload(
            "账号：10000000000\n 状态：已激活",
            "公告：\n一.遇到不能听的，请看搜索页的站点说明，换一个站点再搜。\n二.播放页长按进度条可快速定位。\n三.下载后可在【下载管理】离线听。"
        )
    }

    /** 仅保留：账号 + 公告 + 退出登录入口；其余功能模块隐藏。 */
    private fun applyZhangHao(activity: Activity, root: View, data: Any) {
        val p = data as ZhangHaoPayload

        root.findViewById<TextView?>(R.id.zhangHaoId)?.text = p.account

        root.findViewById<TextView?>(R.id.gongGaoId)?.text = p.notice

        // --- 退出登录入口 ---
        val loginView = root.findViewById<TextView?>(R.id.dengLuId)
        // The login view is only relabeled as the log-out entry and made visible; no click
        // listener is attached here.
        if (loginView != null) {
            loginView.text = "退出登录"
            loginView.visibility = View.VISIBLE
        }

        // --- 隐藏不需要的入口（保留账号 + 公告 + 退出登录，其余全部隐藏）---
        val hideIds = intArrayOf(
            R.id.ceShiId,
            R.id.ceShiId2,
            R.id.ceShiId3,
            R.id.gongJuId,
            R.id.yueDuId,
            R.id.appXiaZaiId,
            R.id.jiLicId,
            R.id.jiLicId2,
            R.id.chaPingcId,
            R.id.quanPingcId,
            R.id.xinXiLiucId,
            R.id.xinXiLiucId2,
            R.id.dbId,
            R.id.webTestId,
            R.id.neiBuChId,
            R.id.lingPaiTextId,
            R.id.bannerId,
            R.id.xinXiLiuId,
        )
        // Ids missing from the inflated layout are skipped by the null-safe lookup.
        for (id in hideIds) {
            root.findViewById<View?>(id)?.visibility = View.GONE
        }
    }

    // 单页 Tab 内容绑定：推荐 / 记录。

    private fun loadTuiJian(a: Context): TuiJianPayload {
        // Books with an empty category are left out of every group. Category names are sorted in
        // plain string order.
        val all = ServiceLocator.books(a).allSync()
        val cats = all.map { it.category }.filter { it.isNotEmpty() }.distinct().sorted()
        val groups = cats.associateWith { c -> all.filter { it.category == c } }
        return TuiJianPayload(cats, groups)
    }

    private fun applyTuiJian(a: Activity, root: View, data: Any?) {
        val p = data as TuiJianPayload
        root.findViewById<TextView>(R.id.biaoTiId)?.text = "听推"
        root.findViewById<TextView>(R.id.editTextId)?.apply {
            hint = "搜索书名、作者、主播"
        }
        // Same order as p.categories, because groups was built with associateWith over the sorted
        // list.
        val cats = p.groups.keys.toList()
        val pager = root.findViewById<ViewPager>(R.id.viewrpager)
        // catIndex records the selected category so that a filter change can rebuild the pager and
        // return to that category.
        val catIndex = Ref.IntRef()
        // These are Ref boxes because select and the chip callback refer to each other before
        // either is assigned.
        val catAdapter = Ref.ObjectRef<CategoryChipAdapter>()
        val bridge = Ref.ObjectRef<RvBridge>()

        // The first chip starts out selected, which matches the pager's first page.
        catAdapter.element = CategoryChipAdapter(
            a,
            cats.mapIndexed { i, t -> CategoryItem(i.toLong(), t, i == 0) },
            CategorySelectListener(cats, catAdapter, bridge, catIndex, pager)
        )
        // The chip adapter is handed to the RecyclerView wrapped in an RvBridge. The select path
        // notifies this bridge after it submits new items.
        bridge.element = RvBridge(catAdapter.element)
        val tabs = root.findViewById<RecyclerView>(R.id.leiMuYiId)
        tabs?.apply {
            layoutManager = LinearLayoutManager(a, RecyclerView.HORIZONTAL, false)
            adapter = bridge.element
        }

        // The filter position is read by applyTuiJianBooksOf: 0 keeps all books, 1 keeps serial
        // and unfinished books, 2 keeps finished ones.
        val filters = listOf("全部", "连载", "完结")
        val filterIndex = Ref.IntRef()
        val filterAdapter = Ref.ObjectRef<CategoryChipAdapter>()
        val filterBridge = Ref.ObjectRef<RvBridge>()

        filterAdapter.element = CategoryChipAdapter(
            a,
            filters.mapIndexed { i, t -> CategoryItem(i.toLong(), t, i == 0) },
            TuiJianFilterListener(filterIndex, filterAdapter, filters, filterBridge, pager, a, cats, catIndex, p)
        )
        filterBridge.element = RvBridge(filterAdapter.element)
        root.findViewById<RecyclerView>(R.id.leiMuErId)?.apply {
            layoutManager = LinearLayoutManager(a, RecyclerView.HORIZONTAL, false)
            adapter = filterBridge.element
        }

        // Pages get their books through TuiJianBooksOf, built from the payload and the shared
        // filterIndex box. When the filter changes, applyTuiJianRebuildPager installs a new
        // adapter so every page is built again.
        pager?.adapter = BookPagerAdapter(
            a,
            cats,
            TuiJianBooksOf(p, filterIndex),
            true,
            true
        )

        // Swiping the pager keeps the category chips in step through CategoryPageListener.
        pager?.addOnPageChangeListener(CategoryPageListener(cats, catIndex, catAdapter, bridge))
    }

    // 选中分类：刷新分类标签并切换到对应页
    internal fun applyTuiJianSelect(
        cats: List<String>,
        chipAdapter: Ref.ObjectRef<CategoryChipAdapter>,
        bridge: Ref.ObjectRef<RvBridge>,
        catIndexNow: Ref.IntRef,
        pager: ViewPager?,
        index: Int
    ) {
        // An index outside the category list is ignored; nothing is redrawn and catIndexNow keeps
        // its old value.
        if (index !in cats.indices) return
        // The whole chip list is resubmitted with only the chosen index flagged. The bridge is
        // then notified because it is the adapter the RecyclerView actually holds.
        chipAdapter.element.submit(cats.mapIndexed { i, t -> CategoryItem(i.toLong(), t, i == index) })
        bridge.element.notifyDataSetChanged()
        catIndexNow.element = index
        pager?.setCurrentItem(index, true)
    }

    /**
     * A category missing from groups gives an empty list. Example: with filter 2, a group of three
     * books of which one is finished returns just that one.
     */
    internal fun applyTuiJianBooksOf(p: TuiJianPayload, filterIndex: Ref.IntRef, cat: String): List<BookEntity> {
        val src = p.groups[cat] ?: emptyList()
        return src.filter {
            when (filterIndex.element) {
                1 -> it.isSerial && it.isFinished.not() // 连载 = 连载中
                2 -> it.isFinished
                else -> true
            }
        }
    }

    // 筛选条件变化后重建分页，并保持当前分类
    internal fun applyTuiJianRebuildPager(
        pager: ViewPager?,
        activity: Activity,
        cats: List<String>,
        catIndexNow: Ref.IntRef,
        p: TuiJianPayload,
        filterIndex: Ref.IntRef
    ) {
        // A fresh adapter forces every page to be created again under the current filter.
        pager?.adapter = BookPagerAdapter(
            activity,
            cats,
            TuiJianBooksOf(p, filterIndex),
            true,
            true
        )
        // Jumps without animation back to the category that was selected before the rebuild.
        pager?.setCurrentItem(catIndexNow.element, false)
    }

    private fun loadJiLu(a: Context): JiLuPayload {
        val repo = ServiceLocator.books(a)
        val all = repo.allSync()
        // Up to the 30 most recently listened books, in history order.
        val listened = ServiceLocator.histories(a).recentSync(30).map { it.book }
        val listenedSafe = if (listened.isEmpty()) all.take(6) else listened
        val favs = repo.favoritesSync()
        val favSafe = if (favs.isEmpty()) all.take(6) else favs
        // Tab order must match pagesOf below: position i of each page list holds the books for
        // tabs[i]. Tabs 0, 1 and 5 all show the whole list.
        val tabs = listOf("收音机", "听书", "看书", "连载", "完结", "全部")

        // 按 tabs 顺序生成每页的书单
        fun pagesOf(list: List<BookEntity>): List<List<BookEntity>> = listOf(list, list, list.filter { it.category == "看书" },
            list.filter { it.isSerial && !it.isFinished },
            list.filter { it.isFinished },
            list)

        /**
         * The counts are sizes after the fallback. For example, with no history and 10 books,
         * histCount is 6.
         */
        return JiLuPayload(tabs, pagesOf(listenedSafe), pagesOf(favSafe), listenedSafe.size, favSafe.size)
    }

    // ===== 历史/收藏 =====

    private fun applyJiLu(a: Activity, root: View, data: Any?) {
        // The labels show the counts after the fallback applied in loadJiLu.
        val p = data as JiLuPayload
        val histLabel = root.findViewById<TextView>(R.id.liShiTextId)
        val favLabel = root.findViewById<TextView>(R.id.shouCangTextId)
        histLabel?.text = "历史（${p.histCount}）"
        favLabel?.text = "收藏（${p.favCount}）"

        val pager = root.findViewById<ViewPager>(R.id.viewrpager)
        // mode 0=历史 / 1=收藏；chipIndex 为当前选中分类
        val mode = Ref.IntRef().apply { element = 0 }
        // Starts on the second tab, not the first; applyJiLuRebuild below moves the pager to this
        // index.
        val chipIndex = Ref.IntRef().apply { element = 1 }

        // 分类 chip：点击同步 ViewPager
        val chipBridge = Ref.ObjectRef<RvBridge?>()
        val chips = Ref.ObjectRef<CategoryChipAdapter?>()
        chips.element = CategoryChipAdapter(a, p.tabs.mapIndexed { i, n ->
            CategoryItem(i.toLong(), n, i == chipIndex.element)
        }, JiLuChipSelect(chipIndex, chips, p, chipBridge, pager, a, mode, histLabel, favLabel))
        // RvBridge needs a non-null adapter, so the bridge is created after the chip adapter.
        // JiLuChipSelect reads both boxes when a chip is tapped.
        chipBridge.element = RvBridge(chips.element!!)
        root.findViewById<RecyclerView>(R.id.xiaoFenLeiId)?.let {
            it.layoutManager = LinearLayoutManager(a, LinearLayoutManager.HORIZONTAL, false)
            it.adapter = chipBridge.element
        }

        // 点击标签切模式
        histLabel?.isClickable = true
        favLabel?.isClickable = true
        // Tapping a label switches the mode and rebuilds the pager with the other list set,
        // keeping the current chip position.
        histLabel?.setOnClickListener { mode.element = 0; applyJiLuRebuild(pager, a, p, chipIndex, mode, histLabel, favLabel) }
        favLabel?.setOnClickListener { mode.element = 1; applyJiLuRebuild(pager, a, p, chipIndex, mode, histLabel, favLabel) }

        // JiLuPageChangeListener gets chipIndex and the chip boxes so that swipes keep the chips
        // and the page in step.
        pager?.addOnPageChangeListener(JiLuPageChangeListener(chipIndex, chips, p, chipBridge))

        // Initial build; the pager has no adapter until this call.
        applyJiLuRebuild(pager, a, p, chipIndex, mode, histLabel, favLabel)
    }

    internal fun applyJiLuRebuild(
        pager: ViewPager?,
        activity: Activity,
        p: JiLuPayload,
        chipIndex: Ref.IntRef,
        mode: Ref.IntRef,
        histLabel: TextView?,
        favLabel: TextView?
    ) {
        // Mode 0 uses the history pages; any other value uses the favorite pages.
        val pages = if (mode.element == 0) p.pages else p.favPages
        // Each tab name is mapped back to its position. A name that is not found gives -1,
        // getOrNull returns null, and that page is empty.
        pager?.adapter = BookPagerAdapter(activity,
            p.tabs,
            { tab -> pages.getOrNull(p.tabs.indexOf(tab)) ?: emptyList() },
            true,
            false)
        pager?.setCurrentItem(chipIndex.element, false)
        // 当前模式的标签为黑色，另一个为灰色
        val on = Color.parseColor("#FF000000")
        val off = Color.parseColor("#FF888888")
        histLabel?.setTextColor(if (mode.element == 0) on else off)
        favLabel?.setTextColor(if (mode.element == 1) on else off)
        histLabel?.paintFlags = histLabel?.paintFlags ?: 0
        favLabel?.paintFlags = favLabel?.paintFlags ?: 0
    }

    // ===== 搜索 =====

    private fun loadSearch(a: Context): SearchPayload {
        val repo: BookRepository = ServiceLocator.books(a)
        // PageArgs.keyword is shared state set before this page opens; leading and trailing spaces
        // are trimmed.
        val keyword = PageArgs.keyword.trim()
        // 无关键词时用热门书代替搜索结果
        val results = if (keyword.isEmpty()) repo.hotSync(20) else repo.searchSync(keyword)
        // Hot words are the titles of the top ten hot books.
        val hotWords = repo.hotSync(10).map { it.title }
        return SearchPayload(keyword, results, hotWords, SearchHistory.read(a))
    }

    private fun applySearch(a: Activity, root: View, data: Any?) {
        val p = data as SearchPayload
        val input = root.findViewById<EditText>(R.id.editTextId)
        // An empty keyword leaves the input box as inflated.
        if (p.keyword.isNotEmpty()) input?.setText(p.keyword)

        // Results and side lists are both rendered; renderSearchResult decides which of them is
        // visible.
        renderSearchResult(a, root, p.results)
        renderSearchSide(a, root, p.hotWords, p.history)

        // 搜索按钮
        root.findViewById<View>(R.id.souSuoId)?.setOnClickListener {
            // The search button, the enter key and both category buttons all submit the same input
            // text; the category buttons do not filter by type.
            applySearchSubmit(input, a, root)
        }
        // 输入框回车
        input?.setOnEditorActionListener { _, _, _ ->
            applySearchSubmit(input, a, root); true
        }
        // 听书/看书 分类按钮：提交当前词
        root.findViewById<View>(R.id.tingShuSouSuoId)?.setOnClickListener { applySearchSubmit(input, a, root) }
        root.findViewById<View>(R.id.kanShuSouSuoId)?.setOnClickListener { applySearchSubmit(input, a, root) }
    }

    private fun applySearchSubmit(input: EditText?, a: Activity, root: View) {
        // A blank or missing input only shows a toast; nothing is stored or searched.
        val kw = input?.text?.toString()?.trim().orEmpty()
        if (kw.isEmpty()) { Toast.makeText(a, "请输入关键词", Toast.LENGTH_SHORT).show(); return }
        // The keyword is saved before the search runs, so it enters the history even when nothing
        // matches.
        SearchHistory.push(a, kw)
        // 本地书架搜索（异步、页面存活守卫）
        Thread {
            // A failing repository search is treated as no results.
            val rows = runCatching { ServiceLocator.books(a).searchSync(kw) }.getOrDefault(emptyList())
            val hist = SearchHistory.read(a)
            a.runOnUiThread {
                if (a.isFinishing) return@runOnUiThread
                renderSearchResult(a, root, rows)
                // Hot words are passed as empty on resubmit, so only the history remains in the
                // side panel.
                renderSearchSide(a, root, emptyList(), hist)
                if (rows.isEmpty()) Toast.makeText(a, "没有找到「$kw」", Toast.LENGTH_SHORT).show()
                // 远端搜索在本地结果显示之后开始，迟到的本地结果就盖不掉远端命中
                searchRemote(a, root, kw)
            }
        }.start()
    }

    private fun renderSearchResult(a: Activity, root: View, rows: List<BookEntity>) {
        // 远端历史记录优先（"继续 · xxx"），再拼本地书架命中
        val recents = RemoteRecents.list(a)
        // Recent rows get ids -1000, -1001 and so on, so the click handler can turn an id back
        // into an index; local books keep their own ids.
        val recentRows = recents.mapIndexed { i, r ->
            BookItem(-1000L - i.toLong(), "继续 · ${r.book.name}", r.book.sourceName, null,
                     lastChapter = r.label().removePrefix("${r.book.name} · "))
        }
        root.findViewById<ListView>(R.id.searchItemListId)?.let { lv ->
            lv.adapter = BookListAdapter(a, recentRows + rows.map { it.toBookItem() },
                onItemClick = { item ->
                    // Ids at or below -1000 are remote recents (-1000 - index); the rest are local books.
                    val rec = if (item.id <= -1000L) recents.getOrNull((-1000L - item.id).toInt()) else null
                    if (rec != null) {
                        // The recent's book becomes the pending remote book before its saved
                        // chapter opens. A saved lastIndex of -1 is raised to chapter 0.
                        RemoteBridge.pending = rec.book
                        openRemoteChapter(a, rec.lastIndex.coerceAtLeast(0), false)
                    } else openBook(a, item.id)
                })
        }
        // 有结果：显示"搜索列表"，隐藏热词/历史；无结果：反之
        val hasResult = rows.isNotEmpty()
        // Visibility follows the local rows only; the remote recents placed in the adapter do not
        // count toward hasResult.
        root.findViewById<View>(R.id.souSuoLieBiaoId)?.visibility = if (hasResult) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.searchNameListId)?.visibility = if (hasResult) View.GONE else View.VISIBLE
        root.findViewById<View>(R.id.souSuoLiShiId)?.visibility = if (hasResult) View.GONE else View.VISIBLE
    }

    private fun renderSearchSide(a: Activity, root: View, hot: List<String>, history: List<String>) {
        // 推荐词
        root.findViewById<ListView>(R.id.searchNameListId)?.let { lv ->
            lv.adapter = SimpleTextAdapter(a, hot.mapIndexed { i, t -> TextItem(i.toLong(), t) },
                R.layout.adapter_search_name) { item ->
                root.findViewById<EditText>(R.id.editTextId)?.setText(item.text)
                // Tapping a hot word fills the input and clicks the search button, so it goes
                // through the same submit path.
                root.findViewById<View>(R.id.souSuoId)?.performClick()
            }
        }
        // 历史
        root.findViewById<ListView>(R.id.souSuoLiShiListId)?.let { lv ->
            lv.adapter = SimpleTextAdapter(a, history.mapIndexed { i, t -> TextItem(i.toLong(), t) },
                R.layout.adapter_search_lishi) { item ->
                root.findViewById<EditText>(R.id.editTextId)?.setText(item.text)
                root.findViewById<View>(R.id.souSuoId)?.performClick()
            }
        }
    }

    /** 给定搜索关键字填入并触发搜索按钮 */
    fun fillKeywordAndSearch(a: Activity, decorView: View, kw: String) {
        // Depends on applySearch having set the search button's listener; the click runs only the
        // listener that is already attached.
        decorView.findViewById<EditText>(R.id.editTextId)?.setText(kw)
        decorView.findViewById<View>(R.id.souSuoId)?.performClick()
    }

    /** 把当前所有书源转成列表行。 */
    fun loadSources(a: Context): List<SourceRow> {
        // Reads every stored source, enabled or not, in store order.
        return SourceStore.all(a).map { SourceRow(it.bookSourceName, it.key, it.enabled) }
    }

    /**
     * 渲染书源列表行并绑定点击/长按。点击切换启用状态，长按弹出书源菜单。
     */
    fun applySources(a: Activity, decorView: View, data: Any?) {
        // The data must be the SourceRow list returned by loadSources; the cast is not checked.
        val stored = data as List<SourceRow>
        val enabledCount = stored.count { it.enabled }
        // 顶部常驻一行「书源 启用 X/N · 点这里导入/导出」作为标题引导
        val summaryRow = SourceRow(
            "书源 启用 $enabledCount/${stored.size} · 点这里导入/导出",
            "__summary__",
            true
        )
        // Row 0 is always the summary, and with no stored sources row 1 is the import sentinel. A
        // list position therefore maps directly into rows.
        val rows = if (stored.isEmpty()) listOf(summaryRow, emptySourceRow) else listOf(summaryRow) + stored
        val lv = decorView.findViewById<ListView>(R.id.dataListId) ?: return
        lv.adapter = SourceAdapter(rows, a)
        // These actions are built once per render and shared by the click listener, the long-click
        // listener and the per-source menu.
        val importClipboard: () -> Unit = ImportFromClipboardAction(a, decorView)
        val importUrl: () -> Unit = ImportFromUrlAction(a, decorView)
        val showImportMenu: () -> Unit = ImportMenuAction(a, importClipboard, importUrl, decorView)
        lv.onItemClickListener = ListItemClickListener(rows, showImportMenu, importClipboard, a, decorView)
        lv.setOnItemLongClickListener { _, _, position, _ ->
            val r = rows[position]
            // Long-pressing either synthetic row opens the import menu; a real source opens its
            // own menu.
            if (r.key == "__summary__" || r.key == "__import__") {
                showImportMenu()
            } else {
                showSourceMenu(a, decorView, r, importClipboard)
            }
            true
        }
    }

    /** 书源列表点击：list 为列表行，showImportMenu 弹导入菜单，importFromClipboard 从剪贴板导入，view 为页面根视图。 */
    internal fun onListItemClick(
        list: List<*>,
        showImportMenu: () -> Any?,
        importFromClipboard: () -> Any?,
        a: Activity,
        view: View,
        v: AdapterView<*>?,
        cv: View?,
        p: Int,
        id: Long
    ) {
        // The summary row opens the import menu and the import sentinel imports from the
        // clipboard. Any other row toggles that source and re-renders the whole list from the
        // store, so the enabled count in the summary updates.
        val r = list[p] as SourceRow
        if (r.key == "__summary__") { showImportMenu(); return }
        if (r.key == "__import__") { importFromClipboard(); return }
        // toggle returns the new enabled state, which picks the toast text.
        val nowEnabled = SourceStore.toggle(a, r.key)
        Toast.makeText(a, if (nowEnabled) "已启用「" + r.title + "」" else "已停用「" + r.title + "」", Toast.LENGTH_SHORT).show()
        applySources(a, view, loadSources(a))
    }

    private fun showSourceMenu(a: Activity, decorView: View, row: SourceRow, importFromClipboard: () -> Unit) {
        // Used only by the export item.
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
                        // Deletes by saving back every source whose key differs from this row's
                        // key.
                        SourceStore.save(a, SourceStore.all(a).filter { it.key != row.key })
                        Toast.makeText(a, "已删除「" + row.title + "」", Toast.LENGTH_SHORT).show()
                        applySources(a, decorView, loadSources(a))
                    }
                    2 -> importFromClipboard()
                    else -> {
                        // Exports every stored source, not only the enabled ones; the toast counts
                        // them by reading the store again.
                        clipboard.setPrimaryClip(ClipData.newPlainText("书源", SourceStore.exportText(a)))
                        Toast.makeText(a, "已复制 ${SourceStore.all(a).size} 个书源到剪贴板", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNeutralButton("从文件导入书源") { _, _ -> SourceIo.pick(a) }
            .create()
        dlg.show(); Dialogs.track(dlg)
    }

    /**
     * 远程书源搜索：并发向每个启用书源发搜索请求，
     * 每个书源回结果就刷新一次列表，所以能看到结果逐个源冒出。
     *
     * SupervisorJob keeps one failed search from cancelling the scope. Dispatchers.Main means the
     * children run and render on the UI thread.
     */
    private val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private fun searchRemote(a: Activity, decorView: View, keyword: String) {
        // Only enabled sources are searched. With none, the method returns before touching
        // searchJob, so an earlier search keeps running.
        val enabled = SourceStore.enabled(a)
        Log.i("LegadoSearch", "enabled=" + enabled.size + " kw=" + keyword)
        if (enabled.isEmpty()) return
        searchJob?.cancel()
        // Collects hits from all per-source coroutines; each render works from a snapshot of it.
        val collected = Collections.synchronizedList(mutableListOf<SearchItem>())
        val done = AtomicInteger(0)
        searchJob = appScope.launch {
            // The per-source launches are children of searchJob, so cancelling it stops them.
            // Resuming right after launching ends the outer body while the job stays active until
            // every child finishes.
            suspendCancellableCoroutine<Unit> { cont ->
                enabled.forEach { src ->
                    launch {
                        // 失败也必须计入 done，异常不能被协程默认处理静默吞掉
                        try {
                            // Each source gets at most SOURCE_TIMEOUT_MS, 15 seconds. A timeout
                            // yields null, which counts as no hits.
                            val r = withTimeoutOrNull(SOURCE_TIMEOUT_MS) { LegadoEngine.search(src, keyword) } ?: emptyList()
                            Log.i("LegadoSearch", "  " + src.bookSourceName + " url=" + src.searchUrl + " -> " + r.size)
                            if (r.isNotEmpty()) { collected.addAll(r) }
                        } catch (e: Throwable) {
                            Log.i("LegadoSearch", "  " + src.bookSourceName + " url=" + src.searchUrl + " -> ERR: " + e.javaClass.simpleName + ": " + (e.message ?: ""))
                        }
                        // 每个源回来就先去重 + 立即推到列表（用户能看到逐个源冒出）
                        val snapshot = collected.distinctBy { it.bookUrl }.toList()
                        // Every source's completion re-renders the full list, deduplicated by
                        // bookUrl; when two sources return the same URL, only the first one
                        // collected is shown.
                        renderRemoteResult(a, decorView, snapshot)
                        done.incrementAndGet()
                    }
                }
                cont.resume(Unit)
            }
        }
    }

    fun renderRemoteResult(a: Activity, decorView: View, hits: List<SearchItem>) {
        // Ids are -(i + 1), matching each item's position in hits, which RemoteHitClick receives.
        val items = hits.mapIndexed { i, h ->
            BookItem(
                id = -(i + 1).toLong(),
                title = h.name, narrator = h.author,
                cover = h.coverUrl.ifBlank { null },
                tracks = h.kind,
                intro = h.intro.ifBlank { "来源：" + h.origin },
                lastChapter = h.lastChapter.ifBlank { null }
            )
        }
        // The adapter is replaced on every call, so the newest snapshot is shown and the local
        // results are no longer in the list.
        decorView.findViewById<ListView>(R.id.searchItemListId)?.adapter =
            BookListAdapter(
                context = a, items = items, showIntro = true,
                onItemClick = RemoteHitClick(hits = hits, activity = a)
            )
        decorView.findViewById<View>(R.id.souSuoLieBiaoId)?.visibility = View.VISIBLE
        decorView.findViewById<View>(R.id.souSuoLiShiId)?.visibility = View.GONE
    }

    /** 用户点远程结果：拉详情→目录→交给 RemoteBridge 并打开 ActivityZhuanJi */
    fun openRemote(a: Activity, hit: SearchItem) {
        // The source is matched by display name against hit.origin. If none matches, nothing
        // happens, not even a toast.
        val src = SourceStore.all(a).firstOrNull { it.bookSourceName == hit.origin } ?: return
        Toast.makeText(a, "正在打开「" + hit.name + "」…", Toast.LENGTH_SHORT).show()
        Thread {
            // 阻塞调 suspend（线程里 runBlocking 安全）
            val info = runCatching { runBlocking { LegadoEngine.bookInfo(src, hit) } }.getOrNull()
            // A blank or missing tocUrl from the details falls back to the book URL.
            val tocUrl = info?.tocUrl?.takeIf { it.isNotBlank() } ?: hit.bookUrl
            val chs = runCatching { runBlocking { LegadoEngine.toc(src, tocUrl) } }.getOrNull().orEmpty()
            // A book with no chapters is not opened.
            if (chs.isEmpty()) {
                a.runOnUiThread { if (!a.isFinishing) Toast.makeText(a, "目录为空：${hit.name}", Toast.LENGTH_SHORT).show() }
                return@Thread
            }
            // Non-blank detail fields win over the search hit. When info is null, name falls back
            // to the hit while author, intro and kind become empty; cover and last chapter have no
            // hit fallback.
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
            RemoteBridge.pending?.let { RemoteRecents.remember(a, it, -1) }
            // ActivityZhuanJi is started without a book id, which is how applyZhuanJi knows to
            // render this pending remote book.
            a.runOnUiThread { if (!a.isFinishing && !a.isDestroyed) a.startActivity(Intent(a, ActivityZhuanJi::class.java)) }
        }.start()
    }

    private fun openRemoteChapter(a: Activity, index: Int, closeOld: Boolean) {
        // Works only from RemoteBridge.pending. A missing pending book, an out-of-range index or
        // an unknown source key returns after logging, with no toast.
        val rb = RemoteBridge.pending
        val ch = rb?.chapters?.getOrNull(index)
        val source = rb?.let { b ->
            SourceStore.all(a).firstOrNull { it.key == b.sourceKey }
        }
        Log.i(
            "LegadoChapter",
            "index=$index pending=${rb != null} chapters=${rb?.chapters?.size ?: -1} ch=${ch != null} source=${source != null}"
        )
        if (rb == null || ch == null || source == null) return
        Toast.makeText(a, "正在加载「${ch.name}」…", Toast.LENGTH_SHORT).show()
        // The current page's content root is captured for the offline fallback, which renders into
        // this page instead of opening a new one.
        val pageRoot = a.findViewById<View>(android.R.id.content) ?: return
        val bridge = RemoteBridge
        // The key may be null; then the cache is neither read nor written and the recents index is
        // not updated.
        val cacheKey = RemoteCache.key(rb)

        // 缓存优先（覆盖重进不重抓）；否则后台抓正文
        val cached = cacheKey?.let {
            RemoteCache.read(a, it, index)
        }
        // A cached chapter opens at once without a network fetch. closeOld finishes the current
        // page after the next one starts, as the reading page does when moving between chapters.
        if (!cached.isNullOrBlank()) {
            Log.i("LegadoChapter", "cache-hit index=$index len=${cached.length}")
            bridge.chapter = ch.name to cached
            bridge.chapterIndex = index
            cacheKey?.let { RemoteRecents.setIndex(a, it, index) }
            a.startActivity(
                PageArgs.toRemoteChapter(
                    Intent(a, ActivityAi1KanShu::class.java), index
                )
            )
            if (closeOld) a.finish()
            return
        }

        // TocClickRunnable receives the same arguments as onTocItemClick for the background fetch.
        Thread(TocClickRunnable(cacheKey, ch, index, a, source, pageRoot, closeOld)).start()
    }

    /** openRemoteChapter 的后台抓取：抓正文，失败时回退本地缓存，成功则写缓存并打开阅读页。 */
    internal fun onTocItemClick(
        cacheKey: String,
        ch: TocItem,
        index: Int,
        a: Activity,
        source: BookSource,
        pageRoot: View,
        closeOld: Boolean
    ) {
        val bridge = RemoteBridge
        // Any fetch error becomes an empty string and is handled the same as a blank chapter.
        val text = runCatching {
            runBlocking {
                LegadoClient.readChapterText(source, ch)
            }
        }.getOrNull() ?: ""

        // 离线：网络无正文时回退本地缓存
        if (text.isBlank()) {
            // Offline fallback: cached text is shown in the current page instead of starting a new
            // one, and the recents index is left unchanged.
            val fb = cacheKey?.let {
                RemoteCache.read(a, it, index)
            }
            if (!fb.isNullOrBlank()) {
                bridge.chapter = ch.name to fb
                bridge.chapterIndex = index
                a.runOnUiThread {
                    if (a.isFinishing) return@runOnUiThread
                    renderRemoteReading(a, pageRoot, ch.name, fb)
                    Toast.makeText(a, "离线：已用本地缓存", Toast.LENGTH_SHORT).show()
                }
                return
            }
        }
        // Reached only when both the network text and the cache are blank.
        if (text.isBlank()) {
            a.runOnUiThread {
                if (!a.isFinishing) Toast.makeText(a, "正文抓取失败", Toast.LENGTH_SHORT).show()
            }
            return
        }
        bridge.chapter = ch.name to text
        bridge.chapterIndex = index
        // On success the index is stored in the recents and the text in the cache, so the next
        // open of this chapter takes the cache path.
        cacheKey?.let { RemoteRecents.setIndex(a, it, index) }
        cacheKey?.let { RemoteCache.write(a, it, index, text) }
        Log.i("LegadoChapter", "text=${text.length} url=${ch.url}")
        a.runOnUiThread {
            if (a.isFinishing && !closeOld) return@runOnUiThread
            a.startActivity(
                PageArgs.toRemoteChapter(
                    Intent(a, ActivityAi1KanShu::class.java), index
                )
            )
            if (closeOld) a.finish()
        }
    }

    /**
     * Fills the detail page from the pending remote book. Each chapter row's id is its list
     * position, which openRemoteChapter uses as the index.
     */
    private fun renderRemoteDetail(a: Activity, root: View, rb: RemoteBridge.RemoteBook) {
        root.findViewById<TextView?>(R.id.zhuanJiTitleId)?.text = rb.name
        root.findViewById<TextView?>(R.id.zhuanJiZhuBoId)?.text = "作者：${rb.author} · 来源：${rb.sourceName}"
        root.findViewById<TextView?>(R.id.zhuanJiIsSerialId)?.text = buildString {
            append("共 ${rb.chapters.size} 章")
            if (rb.lastChapter.isNotBlank()) append(" · 最新：${rb.lastChapter}")
        }
        RemoteBridge.loadImage(
            root.findViewById<ImageView?>(R.id.zhuanJiTuPianId), rb.coverUrl
        )

        root.findViewById<ListView?>(R.id.albumListId)?.let { list ->
            // 章节列表显示实际章名
            val rows = rb.chapters.mapIndexed { i, c ->
                DataMap.chapter(i, c.name)
            }
            list.adapter = ChapterAdapter(a, rows) { item -> openRemoteChapter(a, item.id.toInt(), false) }
        }

        // 收藏只对本地书有意义，远程暂置灰
        root.findViewById<ImageView?>(R.id.shouCangImageId)?.alpha = 0.3f
        val downloadTagBtnRemote = ArrayList<View>()
        // The download entry is found by its visible text, and only the first TextView among the
        // matches gets the listener. It opens the download list without a book id.
        root.findViewsWithText(downloadTagBtnRemote, "下载", View.FIND_VIEWS_WITH_TEXT)
        downloadTagBtnRemote.firstOrNull { it is TextView }?.setOnClickListener {
            a.startActivity(Intent(a, ActivityZhuanJiXiaZai::class.java))
        }
    }

    private fun loadFavorites(a: Context): List<BookEntity> {
        val favorites = ServiceLocator.books(a).favoritesSync()
        // With no favorites, the first 20 books are shown instead.
        return if (favorites.isEmpty()) ServiceLocator.books(a).allSync().take(20) else favorites
    }

    /**
     * Reuses the search renderer, so remote recents also appear above the favorites.
     */
    private fun applyFavorites(a: Activity, root: View, data: Any?) {
        val favorites = data as List<BookEntity>
        renderSearchResult(a, root, favorites)
    }

    private fun loadZhuanJi(a: Context): ZhuanJiPayload {
        val repo = ServiceLocator.books(a)
        // A zero or negative id counts as absent; an id not found also falls back to the first
        // book.
        val bookId = PageArgs.bookId.takeIf { it > 0 }
        val book = if (bookId != null) repo.findByIdSync(bookId) ?: repo.allSync().firstOrNull()
        else repo.allSync().firstOrNull()
        // No book means no chapters.
        val chapters = book?.let { ServiceLocator.chapters(a).catalogSync(it.id) } ?: emptyList()
        val fav = book?.isFavorite == true
        return ZhuanJiPayload(book, chapters, fav)
    }

    private fun applyZhuanJi(a: Activity, root: View, data: Any?) {
        // 没带书 id（远程入口）且有远程待办书就按远程渲染，不碰本地库
        val rb = RemoteBridge.pending
        // A pending remote book takes over a page opened without a book id, and the local payload is
        // ignored.
        if (rb != null && !a.intent.hasExtra(PageArgs.EXTRA_BOOK_ID)) { renderRemoteDetail(a, root, rb); return }
        val payload = data as ZhuanJiPayload
        // With no book at all, the page stays as inflated.
        val book = payload.book ?: return

        root.findViewById<TextView?>(R.id.zhuanJiTitleId)?.text = book.title
        root.findViewById<TextView?>(R.id.zhuanJiZhuBoId)?.text = "主播：${book.narrator}"
        root.findViewById<TextView?>(R.id.zhuanJiIsSerialId)?.text =
            (if (book.isSerial) "连载中 · 共 " else "已完结 · 共 ") + payload.chapters.size + " 章"
        // An empty cover path is passed as null.
        Covers.load(root.findViewById<ImageView?>(R.id.zhuanJiTuPianId), book.coverPath.ifEmpty { null })

        // Reversing keeps each row's chapterIndex as its id, so a tap opens the right chapter in
        // either order.
        fun renderChapters(reverse: Boolean) {
            val rows = if (reverse) payload.chapters.reversed() else payload.chapters
            root.findViewById<ListView?>(R.id.albumListId)?.let {
                // 章节列表显示实际章名
                val row = rows.map { ch -> DataMap.chapter(ch.chapterIndex, ch.title) }
                it.adapter = ChapterAdapter(a, row) { item -> openPlayer(a, book.id, item.id.toInt()) }
            }
        }
        renderChapters(reverse = false)

        fun paintFav(on: Boolean) { root.findViewById<ImageView?>(R.id.shouCangImageId)?.alpha = if (on) 1f else 0.35f }
        paintFav(payload.favorite)
        root.findViewById<ImageView?>(R.id.shouCangImageId)?.setOnClickListener {
            // The tap re-reads the stored flag instead of the payload, so repeated taps flip the
            // saved state each time.
            val current = ServiceLocator.books(a).findByIdSync(book.id)?.isFavorite == true
            val next = !current
            ServiceLocator.books(a).setFavoriteSync(book.id, next)
            paintFav(next)
            Toast.makeText(a, if (next) "已收藏" else "已取消收藏", Toast.LENGTH_SHORT).show()
        }

        // The cover and the select button both start the player at chapter 0.
        root.findViewById<View?>(R.id.zhuanJiTuPianId)?.setOnClickListener { openPlayer(a, book.id, 0) }
        root.findViewById<View?>(R.id.xuanJiButId)?.setOnClickListener { openPlayer(a, book.id, 0) }
        // reverse lives only in this closure, so the order goes back to ascending whenever the
        // page is bound again.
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
        // Only the first TextView whose text contains the label is wired; it opens the download
        // list with this book's id.
        downloadTagBtn.firstOrNull { it is TextView }?.setOnClickListener {
            a.startActivity(
                PageArgs.toBook(
                    Intent(a, ActivityZhuanJiXiaZai::class.java),
                    book.id
                )
            )
        }
    }

    private fun applyZhuanJiXiaZai(a: Activity, root: View, data: Any?) {
        // This layout's loader is BookIdLoader, whose result is cast back to Long here.
        DownloadContent.apply(a, root, data as Long)
    }

    // -- 播放页接真实数据 + 真功能 ------------------------------------

    /** 打开播放页到指定书和章。 */
    private fun openPlayer(activity: Activity, bookId: Long, index: Int) {
        // Failures to start the page are swallowed.
        runCatching {
            val intent = Intent(activity, ActivityAiBoFang::class.java)
            activity.startActivity(PageArgs.toChapter(intent, bookId, index))
        }
    }

    private fun loadPlayer(context: Context): PlayerPayload {
        val books = ServiceLocator.books(context)
        val id = PageArgs.bookId.takeIf { it > 0 }
        val book = if (id != null) books.findByIdSync(id) ?: books.allSync().firstOrNull()
        else books.allSync().firstOrNull()
        val chapters = book?.let { ServiceLocator.chapters(context).catalogSync(it.id) } ?: emptyList()
        // The requested chapter is clamped into range: index 50 with 10 chapters gives 9, and no
        // chapters gives 0.
        val index = PageArgs.chapterIndex.coerceIn(0, (chapters.size - 1).coerceAtLeast(0))
        return PlayerPayload(book, chapters, index)
    }

    /** 估算章节播放时长（秒）：按字数 ~5字/秒，夹在 [30s, 2h]。 */
    private fun chapterSeconds(context: Context, bookId: Long, index: Int): Int {
        // A missing chapter gives 180 seconds. Otherwise 3,000 words gives 600 seconds, and 100
        // words is raised to the 30-second floor.
        val ch = ServiceLocator.chapters(context).findByIndexSync(bookId, index) ?: return 180
        return (ch.wordCount / 5).coerceIn(30, 7200)
    }

    /**
     * 播放页真实装配：封面/书名/章节可点切换、秒数、进度条联动、
     * 上一首/下一首前进后退章节、播放暂停、+/-15s、倍速、定时、
     * 文稿跳阅读页、收藏、隐藏控件。
     */
    private fun applyPlayer(activity: Activity, root: View, data: Any?) {
        val payload = data as PlayerPayload
        val book = payload.book ?: return
        // Null when the chapter list is empty; the titles then fall back to the book title.
        val chapter = payload.chapters.getOrNull(payload.index)

        root.findViewById<TextView>(R.id.boTitleId)?.text = book.title
        root.findViewById<TextView>(R.id.boSearchTitleId)?.text = chapter?.title ?: book.title
        Covers.load(root.findViewById(R.id.boImage1Id), book.coverPath)

        // 章节列表：可点切章
        root.findViewById<ListView>(R.id.boTextListId)?.also { lv ->
            lv.adapter = XuanJiAdapter(
                activity,
                payload.chapters.map { XuanJiItem(it.chapterIndex.toLong(), it.title, it.chapterIndex == payload.index) },
                onItemClick = PlayerSeekAction(payload, activity, book)
            )
        }

        val seek = root.findViewById<SeekBar>(R.id.boSeekBarId)
        val startTv = root.findViewById<TextView>(R.id.startTimeId)
        val endTv = root.findViewById<TextView>(R.id.endTimeId)
        val statusTv = root.findViewById<TextView>(R.id.zhuangTaiId)
        val playBtn = root.findViewById<ImageView>(R.id.boFangId)

        // 按本章正文加载（换章=重载），进度/结束/开关接回调
        val chapterEntity = ServiceLocator.chapters(activity).findByIndexSync(book.id, payload.index)
        // A missing chapter entity gives empty text to Playback.
        val chapterText = chapterEntity?.content ?: ""
        // Playback reloads only when it reports it is not loaded for this index, so reopening the
        // page for the same chapter keeps the current audio.
        if (!Playback.isLoadedFor(payload.index)) {
            val tag = book.title + " · " + (chapter?.title ?: "")
            Playback.load(activity, chapterText, payload.index, tag, book.narrator.ifBlank { book.author })
        }
        Playback.setOnProgress { pos, dur, playing ->
            startTv?.text = Playback.formatTime(pos)
            endTv?.text = Playback.formatTime(dur)
            seek?.max = dur.toInt()
            // The bar is not moved while it is pressed, so progress ticks do not overwrite a drag.
            if (seek != null && !seek.isPressed) seek.progress = pos.toInt()
            playBtn?.alpha = if (playing) 1f else 0.55f
            // Order matters: a duration of 0 or less means loading, playing wins next, and within
            // 500 ms of the end counts as finished. Example: duration 60,000 and position 59,600
            // while paused shows finished.
            statusTv?.text = when {
                dur <= 0 -> "载入中"
                playing -> "播放中"
                pos >= dur - 500 && dur > 0 -> "已播完"
                else -> "已暂停"
            }
        }
        // 自动接下一章并自动开播（autoPlay 告诉下一页自行开播）
        Playback.setOnChapterFinished(PlayerNextAction(activity, payload, book))
        // The page shows paused until the first progress callback arrives.
        playBtn?.alpha = 0.55f
        statusTv?.text = "已暂停"
        // 带入自动播放意图（由上章结束自动跳转带入）
        val autoPlay = activity.intent?.getBooleanExtra(PageArgs.EXTRA_AUTO_PLAY, false) ?: false
        // The extra is removed so that binding this intent again does not restart playback; play
        // starts 400 ms later.
        if (autoPlay) { activity.intent?.removeExtra(PageArgs.EXTRA_AUTO_PLAY); playBtn?.postDelayed({ Playback.play() }, 400) }

        startTv?.text = Playback.formatTime(0)
        endTv?.text = Playback.formatTime(Playback.durationMs())
        seek?.max = Playback.durationMs().toInt()
        seek?.progress = 0
        playBtn?.setOnClickListener { Playback.toggle() }

        // 上一首/下一首 → 整章切文件（进入对应章）
        val row = playBtn?.parent as? ViewGroup
        // Previous and next are the ImageView siblings just before and just after the play button
        // in its row.
        if (row != null) {
            val icons = (0 until row.childCount).mapNotNull { row.getChildAt(it) as? ImageView }
            val idx = icons.indexOf(playBtn)
            icons.getOrNull(idx - 1)?.setOnClickListener { switchChapter(payload, activity, book, -1) }
            // The idx >= 0 check matters: if playBtn is not found, idx is -1 and idx + 1 would
            // wire the first icon. The previous lookup then uses -2, which getOrNull already
            // rejects.
            if (idx >= 0) icons.getOrNull(idx + 1)?.setOnClickListener { switchChapter(payload, activity, book, +1) }
        }

        // 拖动进度条：跳转播放
        // Seeks only when the finger lifts. During the drag only the start label changes.
        seek?.setOnSeekBarChangeListener(PlayerSeekBarListener(startTv))

        // +/- 15 秒 → 真跳转播放
        for (id in intArrayOf(R.id.jian15Id, R.id.jian15Id2)) root.findViewById<View>(id)?.setOnClickListener { nudge(-15_000L) }
        for (id in intArrayOf(R.id.jia15Id, R.id.jia15Id2)) root.findViewById<View>(id)?.setOnClickListener { nudge(15_000L) }

        // 倍速循环 → 真改播放速率
        val speed = root.findViewById<TextView>(R.id.beiSuButId)
        // Painting the saved rate on bind also applies it to Playback, not only to the label.
        paintSpeed(speed, PlayerPrefs.rate(activity))
        root.findViewById<View>(R.id.beiSuButId)?.setOnClickListener {
            val next = PlayerPrefs.nextRate(PlayerPrefs.rate(activity)); PlayerPrefs.setRate(activity, next)
            paintSpeed(speed, next); Toast.makeText(activity, "倍速 ${PlayerPrefs.label(next)}", Toast.LENGTH_SHORT).show()
        }

        // 自动定时关闭：若设置开启且未启动，按设置的分钟数启动睡眠定时器
        if (PlayerPrefs.autoSleep(activity) && !SleepTimer.isArmed()) {
            // Arms only for a positive minute count. An already armed timer is left alone, so
            // rebinding does not restart it.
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
            // The stored flag is re-read on each tap, as on the detail page.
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
        // The background tap switches the top bar between visible and invisible; it keeps its
        // space while hidden.
        root.findViewById<View>(R.id.beiJingId)?.setOnClickListener {
            val visible = top?.visibility == View.VISIBLE
            top?.visibility = if (visible) View.INVISIBLE else View.VISIBLE
        }
    }

    /** 切到相邻章节（重开播放页 = 强换章）；越界给提示。 */
    private fun switchChapter(payload: PlayerPayload, activity: Activity, book: BookEntity, delta: Int) {
        // Example: index 0 with delta -1 gives -1, which is out of range, so only a toast is
        // shown.
        val target = payload.index + delta
        if (target !in payload.chapters.indices) {
            Toast.makeText(activity, if (delta < 0) "已经是第一章" else "已经是最后一章", Toast.LENGTH_SHORT).show(); return
        }
        // The page restarts on the new chapter and the current one finishes, so applyPlayer loads
        // the new chapter.
        val intent = Intent(activity, ActivityAiBoFang::class.java)
        activity.startActivity(PageArgs.toChapter(intent, book.id, target))
        activity.finish()
    }

    /** 按 ms 偏移跳转播放（+/- 15s）。 */
    private fun nudge(deltaMs: Long) {
        // The new position is passed to Playback as is, with no clamping here.
        Playback.seekTo(Playback.positionMs() + deltaMs)
    }

    /** 刷新倍速文字并真改播放速率。 */
    private fun paintSpeed(speed: TextView?, rate: Float) {
        // Applies the rate to playback as well as to the label.
        Playback.setRate(rate)
        speed?.text = PlayerPrefs.label(rate)
    }

    // -- 阅读页接真实文稿 ---------------------------------------------

    private fun loadReading(context: Context): ReadingPayload {
        val books = ServiceLocator.books(context)
        val id = PageArgs.bookId.takeIf { it > 0 }
        val book = if (id != null) books.findByIdSync(id) ?: books.allSync().firstOrNull()
        else books.allSync().firstOrNull()
        val chapters = book?.let { ServiceLocator.chapters(context).catalogSync(it.id) } ?: emptyList()
        // Same clamp as the player: out-of-range requests land on the first or last chapter.
        val index = PageArgs.chapterIndex.coerceIn(0, (chapters.size - 1).coerceAtLeast(0))
        // Looked up by the clamped index; no entity gives the default title and empty content.
        val ch = book?.let { ServiceLocator.chapters(context).findByIndexSync(it.id, index) }
        return ReadingPayload(
            book = book,
            chapterTitle = ch?.title ?: "正文",
            index = index,
            total = chapters.size,
            content = ch?.content ?: "",
            favorite = book?.isFavorite ?: false
        )
    }

    // Renders remote and local reading pages: chapter navigation, table of contents,
    // scroll indicator, clock, battery and favourite toggle.

    private fun renderRemoteReading(activity: Activity, root: View, title: String, text: String) {
        // The saved reader skin is applied first, so remote text uses the same look as local
        // pages.
        ReadingExtras.applySkin(activity, root, ReaderSettingsStore(activity).load())
        root.findViewById<View>(R.id.boSearchTitleId)?.visibility = View.GONE
        root.findViewById<View>(R.id.xxlText1Id)?.visibility = View.GONE
        root.findViewById<TextView>(R.id.neiRongId)?.text = title + "\n\n" + text

        // Chapter count of the pending book, or 0 if none; navRemote bounds its moves by it.
        val total = RemoteBridge.pending?.chapters?.size ?: 0

        // 远端章节翻章：按当前章节序号前后移动
        fun navRemote(delta: Int) {
            val cur = RemoteBridge.chapterIndex
            // A negative index, such as the -1 set when a local chapter opens, means there is no
            // remote position, so only a toast is shown.
            if (cur < 0) {
                Toast.makeText(activity, "\u76ee\u5f55\u4e22\u5931\uff0c\u8bf7\u56de\u8be6\u60c5\u9875", Toast.LENGTH_SHORT).show()
                return
            }
            val next = cur + delta
            // Moves open the neighboring chapter and finish this page. Example: index 4 of 10 with
            // +1 opens 5; index 9 with +1 only shows a toast.
            if (next in 0 until total) {
                openRemoteChapter(activity, next, true)
                return
            }
            Toast.makeText(activity,
                if (delta < 0) "\u5df2\u7ecf\u662f\u7b2c\u4e00\u7ae0" else "\u5df2\u7ecf\u662f\u6700\u540e\u4e00\u7ae0",
                Toast.LENGTH_SHORT).show()
        }

        // Every TextView whose text contains either label is wired, with the two labels paired to
        // -1 and +1.
        listOf("\u4e0a\u4e00\u7ae0" to -1, "\u4e0b\u4e00\u7ae0" to 1).forEach { (label, delta) ->
            val found = ArrayList<View>()
            root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
            found.forEach { v ->
                (v as? TextView)?.setOnClickListener { navRemote(delta) }
            }
        }

        val remoteChapters = RemoteBridge.pending?.chapters ?: emptyList()
        // A table-of-contents pick also finishes this page after opening the chosen chapter.
        ReadingExtras.attachToc(activity, root, remoteChapters.map { it.name }, RemoteBridge.chapterIndex) { idx ->
            openRemoteChapter(activity, idx, true)
        }
        // Routes BaseActivity's chapter navigation to the remote chapters; applyReading clears
        // this override at the start of every bind.
        BaseActivity.setChapterOverride { delta -> navRemote(delta) }
    }

    private fun applyReading(activity: Activity, root: View, data: Any?) {
        // Cleared first so that a local page does not keep a remote override from an earlier page.
        BaseActivity.setChapterOverride(null)

        // 远端（来源书源）章节：已取到正文时直接渲染
        val remote = activity.intent?.getBooleanExtra(PageArgs.EXTRA_REMOTE, false) == true
        // Remote pages render from RemoteBridge.chapter; if it is null, the page falls through to
        // the local payload.
        if (remote) {
            val chapter = RemoteBridge.chapter
            if (chapter != null) {
                val (t, body) = chapter
                renderRemoteReading(activity, root, t, body)
                return
            }
        } else {
            // A local page resets the remote chapter and index, so remote navigation on a later
            // page sees -1.
            RemoteBridge.chapter = null
            RemoteBridge.chapterIndex = -1
        }

        val p = data as ReadingPayload
        val book = p.book ?: return
        root.findViewById<View>(R.id.boSearchTitleId)?.visibility = View.GONE
        // A title that already starts with the prefix character is kept. Otherwise the 1-based
        // chapter number is added in front, so index 0 shows 1.
        val title = if (p.chapterTitle.startsWith("\u7b2c")) p.chapterTitle
        else "\u7b2c ${p.index + 1} \u7ae0  ${p.chapterTitle}"
        root.findViewById<TextView>(R.id.neiRongId)?.text =
            title + "\n\n" + p.content.ifBlank { "\u672c\u7ae0\u6682\u65e0\u6b63\u6587" }

        // 隐藏占位 xxlText1
        root.findViewById<View>(R.id.xxlText1Id)?.visibility = View.GONE

        // 上一章 / 下一章按钮挂载跳转
        listOf("\u4e0a\u4e00\u7ae0" to -1, "\u4e0b\u4e00\u7ae0" to 1).forEach { (label, delta) ->
            val found = ArrayList<View>()
            // Unlike the remote page, only the first matching view for each label is wired.
            root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
            (found.firstOrNull() as? TextView)?.setOnClickListener { navChapter(activity, book, p, delta) }
        }

        // 目录：有章节目录时挂载，点选跳章
        runCatching {
            // Catalog errors are swallowed, and the page is then left without a table of contents.
            val catalog = ServiceLocator.chapters(activity).catalogSync(book.id) ?: emptyList()
            if (catalog.isNotEmpty())
                ReadingExtras.attachToc(activity, root, catalog.map { it.title }, p.index, ReadingChapterClick(activity, book))
        }

        // 顶部细条显示滚动进度，替代原进度条
        val bar = root.findViewById<View>(R.id.boSeekBarId)
        val scroll = root.findViewById<ScrollView>(R.id.huaDongId)
        // The original bar keeps its place in the layout but is made invisible. A 3 dp bar is
        // added to the root with RelativeLayout parameters aligned to the parent's top.
        if (scroll != null && bar != null) {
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
            // Scaling from the left edge makes scaleX read as a fill fraction.
            tip.pivotX = 0f
            scroll.setOnScrollChangeListener { _, _, top, _, _ ->
                val child = scroll.getChildAt(0)
                // max is the scroll range, at least 1 to avoid division by zero. Example: 3,000 px
                // of content in a 1,000 px view gives 2,000; top 500 gives 25, so the bar is a
                // quarter wide.
                val max = ((child?.height ?: 0) - scroll.height).coerceAtLeast(1)
                paintBar(tip, top * 100 / max)
            }
            // Posted so the initial position is painted after layout, when the heights are known.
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
            // Battery capacity as a percentage; a failure leaves the label unchanged.
            val bm = activity.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            root.findViewById<TextView>(R.id.dianLiangId)?.text =
                "${bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)}%"
        }

        val star = root.findViewById<ImageView>(R.id.shouCangImageId)
        fun paintStar(on: Boolean) { star?.alpha = if (on) 1f else .35f }
        paintStar(p.favorite)
        star?.setOnClickListener {
            val nowOn = !(ServiceLocator.books(activity).findByIdSync(book.id)?.isFavorite ?: false)
            ServiceLocator.books(activity).setFavoriteSync(book.id, nowOn)
            paintStar(nowOn)
            Toast.makeText(activity,
                if (nowOn) "\u5df2\u6536\u85cf" else "\u5df2\u53d6\u6d88\u6536\u85cf",
                Toast.LENGTH_SHORT).show()
        }

        // Settings are loaded once. The title is stored before the skin is applied, and the
        // gesture handlers are attached after the content is set.
        val s = ReaderSettingsStore(activity).load()
        ReadingExtras.setBookTitle(book.title)
        ReadingExtras.applySkin(activity, root, s)
        ReadingExtras.attachLongPressConfig(activity, root)
        ReadingExtras.attachDoubleTapTheme(activity, root)
        ReadingExtras.attachProgress(activity, root, book.id, p.index)
        // 离屏时落库阅读进度并停自动翻页
        root.addOnAttachStateChangeListener(ReadingAttachListener(activity, root, book, p))
        // 打开播放器
        root.findViewById<View>(R.id.xinXiLiu2Id)?.setOnClickListener {
            openPlayer(activity, book.id, p.index)
        }
    }

    /** 上/下一章：带入新章节序号重启阅读页。 */
    private fun navChapter(activity: Activity, book: BookEntity, p: ReadingPayload, delta: Int) {
        // Bounds come from the payload's total. Example: total 12, index 11 and delta +1 give 12,
        // which is out of range, so only a toast is shown.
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
        // Clamped to 0 to 100, so overscroll cannot push the bar past full or below empty.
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
     * Two-digit minutes and seconds: 125 gives 02:05. Minutes are not wrapped into hours, so 3,600
     * gives 60:00.
     */
    private fun mmss(sec: Int): String =
        String.format(Locale.CHINA, "%02d:%02d", sec / 60, sec % 60)

    /**
     * Null external directories are dropped and duplicates removed; the order decides which
     * directory is scanned first.
     */
    fun musicDirs(a: Context): List<File> =
        listOfNotNull(a.getExternalFilesDir("music"), File(a.filesDir, "music"), a.getExternalFilesDir(null))
            .distinct()

    private fun loadLocalMusic(a: Context): LocalMusicPayload {
        val exts = setOf("mp3", "m4a", "aac", "wav", "ogg", "flac")
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        // Only regular files directly inside these directories with a listed extension, compared
        // in lowercase; subdirectories are not searched.
        val all = musicDirs(a).flatMap { it.listFiles()?.toList().orEmpty() }
            .filter { it.isFile && it.extension.lowercase() in exts }
            .let { list ->
                when (PageActions.sortModeInt(a)) {
                    // Mode 1 sorts by name and mode 2 by size, largest first (PageActions: 0 时间 1 名称 2 大小).
                    // Any other mode sorts newest first.
                    1 -> list.sortedWith(FileNameComparator())
                    2 -> list.sortedWith(FileSizeDescendingComparator())
                    else -> list.sortedByDescending { it.lastModified() }
                }
            }
        // Item ids are the hash code of the absolute path.
        val items = all.map {
            YinYueItem(
                it.absolutePath.hashCode().toLong(),
                it.name,
                fmt.format(Date(it.lastModified())),
                bytesText(it.length()),
                null,
            )
        }
        // The directory shown is the parent of the first file after sorting, or null when no files
        // are found.
        return LocalMusicPayload(items, all.firstOrNull()?.parentFile)
    }

    private fun applyLocalMusic(a: Activity, root: View, data: Any?) {
        val p = data as LocalMusicPayload
        root.findViewById<ListView>(R.id.albumListId)?.setAdapter(
            YinYueAdapter(
                a,
                p.items,
                LocalMusicClick(a),
                LocalMusicDeleteAction(a),
            ),
        )
        root.findViewById<TextView>(R.id.wjjTextId)?.text = if (p.items.isEmpty()) {
            "把音频放进 ${p.dir ?: "应用目录"} 就会出现在这里"
        } else "共 ${p.items.size} 个音频 · ${p.dir ?: "应用目录"}"
    }

    private fun applySaoMaErWei(a: Activity, root: View, data: Any?) {
        // A payload that is not a String becomes empty.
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
            // The save button is made visible only when there is text, but its listener is
            // attached in both cases.
            root.findViewById<View>(R.id.baoCunId)?.visibility = View.VISIBLE
        }
        root.findViewById<View>(R.id.baoCunId)?.setOnClickListener {
            // Blank text encodes a fixed fallback string instead.
            val bmp = ScanActions.encode(text.ifBlank { "飞鸟听书 复刻版" })
            val msg = if (bmp == null) "生成二维码失败" else ScanActions.saveBitmap(a, bmp)
            Toast.makeText(a, msg, Toast.LENGTH_SHORT).show()
        }
        root.findViewById<View>(R.id.textId)?.setOnClickListener {
            ScanActions.pickImage(a)
        }
        tv?.setOnLongClickListener {
            // A long press opens the browser page with the text as its url extra only when the
            // text looks like a URL; otherwise it returns false so default handling runs.
            if (ScanActions.looksLikeUrl(text)) {
                a.startActivity(Intent(a, ActivityLiuLanX5::class.java).putExtra("url", text))
                true
            } else false
        }
    }

    /**
     * 1,536 bytes gives 1.5 KB, 1,048,576 gives 1.0 MB, and anything below 1,024 shows plain
     * bytes. Formatting uses the default locale.
     */
    private fun bytesText(bytes: Long): String = when {
        bytes >= 1024 * 1024 -> String.format("%.1f MB", bytes / 1024.0 / 1024)
        bytes >= 1024 -> String.format("%.1f KB", bytes / 1024.0)
        else -> "$bytes B"
    }

    /**
     * Returns the repository list directly; applyDownloads casts it back.
     */
    internal fun loadDownloads(a: Context) = ServiceLocator.downloads(a).allSync()

    internal fun applyDownloads(a: Activity, root: View, data: Any?) {
        @Suppress("UNCHECKED_CAST")
        val list = data as List<DownloadEntity>
        val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
        val recents = RemoteRecents.list(a)
        // Maps each cache key to a display name from the remote recents; a cached book with no
        // recent entry shows its key instead.
        val nameByKey = recents.associate { RemoteCache.key(it.book) to it.book.name }
        val remoteRoot = File(a.filesDir, "remote_cache")
        // Each subdirectory of remote_cache stands for one cached book.
        val remoteKeys = remoteRoot.listFiles()?.filter { it.isDirectory }?.map { it.name }.orEmpty()
        val remote = remoteKeys.mapNotNull { key ->
                val dir = File(remoteRoot, key)
                // Only non-empty files count as chapters, and a directory with none is left out.
                val files = dir.listFiles()?.filter { it.isFile && it.length() > 0 }.orEmpty()
                if (files.isEmpty()) return@mapNotNull null
                // The id uses the directory's index in the full remoteKeys list, so left-out
                // directories leave gaps; the third key gives -3. The click and delete actions
                // receive remoteKeys to map ids back.
                val size = files.sumOf { it.length() }
                // Remote cache entries use negative ids derived from their key index.
                DownloadItem(
                    id = -(remoteKeys.indexOf(key) + 1L),
                    title = nameByKey[key] ?: "远程书 · $key",
                    hint = "书源缓存 · ${files.size} 章",
                    count = "${files.size} 章",
                    size = DataMap.bytes(size),
                )
            }
        val tasks = list.map {
            // Each task's hint gets its last update time appended.
            it.toDownloadItem().copy(hint = "${it.toDownloadItem().hint} · ${fmt.format(Date(it.updatedAt))}")
        }
        // Remote caches are listed before download tasks.
        val items = remote + tasks
        root.findViewById<ListView>(R.id.listId)?.setAdapter(
            DownloadAdapter(a, items, DownloadItemClick(remoteKeys, a), DownloadDeleteAction(remoteKeys, a, root)),
        )
        root.findViewById<TextView>(R.id.tiShiId)?.text =
            "共 ${items.size} 项 · 远程缓存 ${remote.size} 本 / 任务 ${tasks.size} 条"
    }

    private fun loadHistoryDelete(a: Context): List<BookEntity> {
        // Up to 50 recent books; with no history, the first 10 books are shown instead.
        val hist = ServiceLocator.histories(a).recentSync(50).map { it.book }
        return hist.ifEmpty { ServiceLocator.books(a).allSync().take(10) }
    }

    private fun applyHistoryDelete(a: Activity, root: View, data: Any?) {
        @Suppress("UNCHECKED_CAST")
        val list = data as List<BookEntity>
        root.findViewById<ListView>(R.id.listId)?.setAdapter(
            JiLuDeleteAdapter(a, list.map { it.toJiLuDeleteItem() }),
        )
    }

    // ── 站点列表数据 ──
    internal data class HomePayload(val sites: List<SiteEntry>)

    // ── 网盘：本地文件目录 ListView(albumListId) ──
    private fun loadWangPan(a: Context): WangPanPayload {
        // 列出本 App 外部文件目录下排序后的前 20 项；目录不可用时 items 为空。
        val files = a.getExternalFilesDir(null)?.listFiles()
            ?.sortedByDescending { it.lastModified() }?.take(20).orEmpty()
        /**
         * Directories are shown with size 0.
         */
        val items = files.map {
            DataMap.wangPan(it.name, DataMap.bytes(if (it.isDirectory) 0 else it.length()),
                SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(it.lastModified())), it.isDirectory)
        }
        return WangPanPayload(items)
    }

    private fun applyWangPan(a: Activity, root: View, data: Any) {
        val p = data as WangPanPayload
        (root.findViewById<ListView>(R.id.albumListId))?.adapter =
            WangPanAdapter(a, p.items)
        (root.findViewById<TextView>(R.id.wjjTextId))?.text =
            if (p.items.isEmpty()) "本地目录为空（导入 TXT 后会出现文件）" else "共 ${p.items.size} 项"
    }

    // ── 小工具：gridViewId 网格 ──
    private fun loadTools(a: Context): List<XiaoGongJuItem> = TOOLS.mapIndexed { i, n -> XiaoGongJuItem(i.toLong(), n) }

    private fun applyTools(a: Activity, root: View, data: Any) {
        @Suppress("UNCHECKED_CAST")
        val items = data as List<XiaoGongJuItem>
        (root.findViewById<GridView>(R.id.gridViewId))?.adapter = XiaoGongJuAdapter(a, items)
    }

    // ── 阅读记录 / 收藏分页数据 ──
    internal data class JiLuPayload(
        val tabs: List<String>,
        val pages: List<List<BookEntity>>,
        val favPages: List<List<BookEntity>>,
        val histCount: Int,
        val favCount: Int
    )

    private data class LocalMusicPayload(val items: List<YinYueItem>, val dir: File?)

    internal data class PlayerPayload(
        val book: BookEntity?,
        val chapters: List<ChapterTitle>,
        val index: Int
    )

    // ── 本地书：ListView(lieBiaoId) ──
    private fun loadLocalBooks(a: Context): List<BookEntity> =
        ServiceLocator.books(a).allSync()

    /**
     * The title line counts all the books; a tap goes through LocalBookClick.
     */
    private fun applyLocalBooks(a: Activity, root: View, data: Any) {
        @Suppress("UNCHECKED_CAST")
        val books = data as List<BookEntity>
        (root.findViewById<ListView>(R.id.lieBiaoId))?.adapter = BookListAdapter(a, books.map { it.toBookItem() }, onItemClick = LocalBookClick(a)) // 点书进 ActivityZhuanJi
        (root.findViewById<TextView>(R.id.boSearchTitleId))?.text =
            "本地书 · ${books.size} 本"
    }

    // ── 开书 ──
    // 以 "bookId" 传书 id 打开 ActivityZhuanJi；启动失败时忽略。
    internal fun openBook(a: Activity, bookId: Long) {
        runCatching {
            a.startActivity(
                Intent(a, ActivityZhuanJi::class.java)
                    .putExtra(PageArgs.EXTRA_BOOK_ID, bookId))
        }
    }

    // BookPagerAdapter：每页一个 ListView，列出该 tab 的书。
    private class BookPagerAdapter(
        private val ctx: Context,
        private val tabs: List<String>,
        private val booksOf: (String) -> List<BookEntity>,
        private val rich: Boolean = false,
        private val showIntro: Boolean = false,
    ) : PagerAdapter() {
        override fun getCount() = tabs.size
        /**
         * instantiateItem returns the ListView itself, so identity is the page-to-view test.
         */
        override fun isViewFromObject(v: View, o: Any) = v === o
        override fun getPageTitle(position: Int): CharSequence = tabs[position]

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val lv = ListView(ctx)
            lv.divider = null
            lv.dividerHeight = 0
            // rich and showIntro are passed by position, and a tap opens the book only when the
            // context is an Activity.
            lv.adapter = BookListAdapter(ctx, booksOf(tabs[position]).map { it.toBookItem() }, showIntro, rich, { item ->
                (ctx as? Activity)?.let { openBook(it, item.id) } // 点书打开
            })
            container.addView(lv)
            return lv
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Pages are removed, not cached, so coming back to a page rebuilds its list.
            container.removeView(obj as View)
        }
    }
}
