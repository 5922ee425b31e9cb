package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.content.Context
import android.view.View
import cn.ms.pages.replica.R
import cn.ms.pages.replica.pages.ActivityAiKanShu1BenDi
import cn.ms.pages.replica.pages.ActivityWangPan
import cn.ms.pages.replica.pages.ActivityXiaoGongJu
import cn.ms.pages.replica.pages.ActivityYinYueBenDi
import cn.ms.pages.replica.pages.ActivityYinYueTuiJian
import cn.ms.pages.replica.pages.ActivityZhuanJi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * A single process-wide instance; its fields are shared by every screen that uses it.
 */
object PageContent {

    /** 书源加载超时（毫秒）。 */
    private const val SOURCE_TIMEOUT_MS = 15_000L

    /**
     * Held in the object, so it outlives any single Activity; it stays null until a search job is
     * assigned.
     */
    private var searchJob: Job? = null

    /**
     * The load result reaches apply only as Any, so each apply must cast it back to what its
     * paired load returns; a mismatch fails only at run time. Layouts with nothing to load use {
     * Unit } and a no-op apply so that every listed layout still has an entry.
     */
    private class Binder(
        val load: (Context) -> Any,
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
        R.layout.activity_zhuan_ji_xia_zai to Binder({ loadDownloads(it) }, ::applyZhuanJiXiaZai),
        R.layout.activity_ai_bo_fang to Binder(::loadPlayer, ::applyPlayer),
        R.layout.activity_xia_zai_guan_li to Binder(::loadDownloads, ::applyDownloads),
        R.layout.activity_yin_yue_bendi to Binder(::loadLocalMusic, ::applyLocalMusic),
        R.layout.activity_sao_ma_er_wei to Binder({ loadSources(it) }, ::applySaoMaErWei),
        R.layout.activity_zi_yuan to Binder(::loadSources, ::applySources),
        R.layout.activity_ji_lu_delete to Binder(::loadHistoryDelete, ::applyHistoryDelete),
        R.layout.activity_wang_pan to Binder(::loadWangPan, ::applyWangPan),
        R.layout.activity_xiao_gong_ju to Binder(::loadTools, ::applyTools),
        R.layout.activity_ai_kan_shu1_ben_di to Binder(::loadLocalBooks, ::applyLocalBooks),
        R.layout.activity_ai_kan_shu2_ben_di to Binder(::loadLocalBooks, ::applyLocalBooks),
        R.layout.activity_ai_1kan_shu to Binder(::loadReading, ::applyReading),
        R.layout.activity_xia_zai_liebiao to Binder({ Unit }, { _, _, _ -> }),
        R.layout.activity_jing_hua to Binder({ Unit }, { _, _, _ -> }),
        R.layout.activity_jing_hua_guan_li to Binder({ Unit }, { _, _, _ -> }),
        R.layout.activity_she_zhi to Binder({ Unit }, { _, _, _ -> }),
        R.layout.activity_bei_jing to Binder({ Unit }, { _, _, _ -> }),
        R.layout.activity_ke_fu to Binder({ Unit }, { _, _, _ -> }),
        R.layout.activity_zhu_bo to Binder({ Unit }, { _, _, _ -> }),
        R.layout.activity_yin_yue_tuijian to Binder({ Unit }, { _, _, _ -> }),
        R.layout.activity_bi_zhi to Binder({ Unit }, { _, _, _ -> }),
        R.layout.activity_wang_pan_123 to Binder({ Unit }, { _, _, _ -> }),
        R.layout.activity_wen_jian_guan_li to Binder({ Unit }, { _, _, _ -> })
    )

    /**
     * Several labels point at the same Activity class, so the class alone does not tell these
     * entries apart.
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
     * Twelve plain labels; no screen is attached to them here.
     */
    private val TOOLS = listOf(
        "TTS 朗读", "文件导入", "备份恢复", "净化规则",
        "书源管理", "缓存清理", "夜间模式", "字号设置",
        "翻页方式", "朗读引擎", "网络诊断", "关于"
    )

    /**
     * Created once when the object initialises and shared from then on.
     */
    private val emptySourceRow = SourceRow("＋ 从剪贴板导入书源", "__import__", true)

    /** 应用级协程作用域（SupervisorJob + IO）。 */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
