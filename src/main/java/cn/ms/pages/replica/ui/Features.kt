/*
 * Holds the feature lists of the four tabs. Each entry has a name, a description and an origin
 * string made of view ids, page class names or "17 宫格". Features.of picks one tab's list, and the
 * merged and widget lists are built from it. launchFeature turns an origin into a page through
 * PageCatalog and NavMap, falling back to the tab's own page.
 */
package cn.ms.pages.replica.ui

import android.content.Context
import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.NavMap
import cn.ms.pages.replica.pages.PageCatalog

/**
 * 四页功能清单。
 */
object Features {
    /**
     * An origin can join several names with " + " or " / "; launchFeature splits on both
     * separators and tries the names left to right.
     */
    val home = listOf(
        Feature("搜索", "搜书名 / 主播（含扫码）", "editTextId + souSuoId + saoMiaoId"),
        Feature("红包", "红包标题 + 宫格", "hongBaoId + hongBaoGridId"),
        Feature("推荐位", "推荐内容网格", "tuiJianQuYuId")
    )
    val recommend = listOf(
        Feature("听书推荐", "标题 + 搜索行", "biaoTiId"),
        Feature("一级分类", "分类 RecyclerView", "leiMuYiId"),
        Feature("二级分类", "带下拉", "leiMuErId + xiaLaId"),
        Feature("内容页", "ViewPager", "viewrpager")
    )
    val record = listOf(
        Feature("历史", "播放历史", "liShiTextId"),
        Feature("收藏", "收藏列表", "shouCangTextId"),
        Feature("更多", "更多入口", "gengDuoId"),
        Feature("小分类", "分类 RecyclerView", "xiaoFenLeiId")
    )
    val account = listOf(
        Feature("令牌", "看视频/赞助换免广告时长", "zhuanLingPaiId + lingPaiTextId"),
        Feature("公告", "公告条", "gongAoId"),
        Feature("听书时长", "累计时长统计", "17 宫格"),
        Feature("分享 App", "分享入口", "17 宫格"),
        Feature("下载管理", "下载任务列表", "17 宫格"),
        Feature("缓存管理", "清理缓存", "17 宫格"),
        Feature("资源管理", "本地文件管理", "17 宫格"),
        Feature("背景颜色", "阅读背景配色", "17 宫格"),
        Feature("软件设置", "设置页", "17 宫格"),
        Feature("软件说明", "说明/免责声明", "17 宫格"),
        Feature("检查更新", "版本检查", "17 宫格"),
        Feature("App 下载", "推广下载页", "17 宫格"),
        Feature("更新日志", "版本历史", "17 宫格"),
        Feature("账号管理", "设备上限 / 登录设备", "ActivityZhangHaoGuanLi"),
        Feature("网盘绑定", "123 / 百度网盘", "ActivityWangPan123 / ActivityWangPan"),
        Feature("同步数据", "数据同步", "17 宫格"),
        Feature("教程", "使用教程", "17 宫格"),
        Feature("联系客服", "客服聊天", "ActivityKeFu")
    )

    fun of(tab: Tab): List<Feature> = when (tab) {
        Tab.HOME -> home; Tab.RECOMMEND -> recommend
        Tab.RECORD -> record; Tab.ACCOUNT -> account
    }
}

/** 全部功能：按 Tab 顺序合并四页清单。 */
internal val generalFeatureItems: List<Feature> = Tab.entries.flatMap { Features.of(it) }

/** 小部件：由本页控件实现的功能（origin 为 view id，而非页面类名或“17 宫格”）。 */
internal val widgetFeatureItems: List<Feature> = generalFeatureItems.filter { it.origin.first().isLowerCase() }

/** 各 Tab 所在的布局，用来在 NavMap 中查 origin 里 view id 的跳转页。 */
private val tabLayouts = mapOf(
    Tab.HOME to R.layout.frame_shou_ye, Tab.RECOMMEND to R.layout.frame_tui_jian,
    Tab.RECORD to R.layout.frame_ji_lu, Tab.ACCOUNT to R.layout.frame_zhang_hao,
)

/**
 * 打开功能对应的页面：origin 里第一个是页面类名、或在本 Tab 布局的 NavMap 中有跳转的名字决定目标；
 * 都没有时打开该功能所在的 Tab 页（Tab.origin）。
 */
internal fun Context.launchFeature(feature: Feature) {
    // The owning tab is found by list membership, so a feature that is in none of the four lists
    // makes first() throw.
    val tab = Tab.entries.first { feature in Features.of(it) }
    // Matches a name against the simple class names in PageCatalog.all and returns null when no
    // page has that name.
    fun page(name: String) = PageCatalog.all.firstOrNull { it.cls.simpleName == name }?.cls
    // For "网盘绑定" the names ActivityWangPan123 and ActivityWangPan are tried in order, and the
    // first one that resolves wins. A name that is neither a page nor a view id with a NavMap
    // entry in this tab's layout is skipped, so "17 宫格" falls through to tab.origin, for example
    // FrameZhangHao. If even that fails, the call returns without starting anything.
    val target = feature.origin.split("+", "/").map { it.trim() }.firstNotNullOfOrNull { name ->
        page(name) ?: NavMap.of(tabLayouts.getValue(tab))[resources.getIdentifier(name, "id", packageName)]
    } ?: page(tab.origin) ?: return
    PageCatalog.start(this, target)
}
