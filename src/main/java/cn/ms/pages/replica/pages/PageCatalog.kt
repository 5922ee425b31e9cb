/*
 * Keeps an ordered, read-only list that pairs a Chinese page title with the Activity class to
 * open, plus a helper that launches one of those classes. Callers read all, then pass an entry's
 * cls to start together with a Context. The list is built once, on first access to the object. To
 * change what is offered, edit the listOf call. Titles and classes are linked only through each
 * PageEntry pair.
 */
package cn.ms.pages.replica.pages

import android.app.Activity
import android.content.Context
import android.content.Intent

/** 各页面的 Activity 类与启动方式。 */
object PageCatalog {

    /**
     * Callers get the entries in this order. Titles are not unique: 'TTS 下载', '音乐网页' and '工具 3'
     * each appear twice with different classes. A lookup or map keyed by title would keep only one
     * of each pair, so use cls or the list position to tell them apart. Every cls must be an
     * Activity subclass, including FrameShouYe and FremeTuiJian, because the Class<out Activity>
     * type in PageEntry enforces this at compile time.
     */
    val all: List<PageEntry> = listOf(
        PageEntry("导入文件", ActivityDaoRuFile::class.java),
        PageEntry("导出文件", ActivityDaoChuFile::class.java),
        PageEntry("导入数据库", ActivityDaoRuDb::class.java),
        PageEntry("导出数据库", ActivityDaoChuDb::class.java),
        PageEntry("123 网盘", ActivityWangPan123::class.java),
        PageEntry("TTS 下载", ActivityTtsXiaZaiX::class.java),
        PageEntry("TTS 下载", ActivityTtsXiaZai::class.java),
        PageEntry("网盘网页", ActivityWangPanWangYe::class.java),
        PageEntry("用户协议", ActivityXieYi::class.java),
        PageEntry("启动页", ActivityLaunch::class.java),
        PageEntry("主界面", ActivityMain::class.java),
        PageEntry("AI 看书 · 本地 2", ActivityAiKanShu2BenDi::class.java),
        PageEntry("音乐网页", ActivityYinYueWb::class.java),
        PageEntry("AI 看书 · 本地 1", ActivityAiKanShu1BenDi::class.java),
        PageEntry("净化管理", ActivityJingHuaGuanLi::class.java),
        PageEntry("净化", ActivityJingHua::class.java),
        PageEntry("音乐推荐", ActivityYinYueTuiJian::class.java),
        PageEntry("搜索网页", ActivitySouSuoWb::class.java),
        PageEntry("App 二维码", ActivityAppErWeiMa::class.java),
        PageEntry("扫码结果", ActivitySaoMaErWei::class.java),
        PageEntry("从相册扫码", ActivitySaoMaXiangCe::class.java),
        PageEntry("扫一扫", ActivitySaoMa::class.java),
        PageEntry("文本查看", ActivityText::class.java),
        PageEntry("本地音乐", ActivityYinYueBenDi::class.java),
        PageEntry("收藏搜索", ActivityShouCangSouSuo::class.java),
        PageEntry("追更刷新", ActivityZhuiGengShuaXin::class.java),
        PageEntry("网盘", ActivityWangPan::class.java),
        PageEntry("数据库", ActivityDb::class.java),
        PageEntry("手机卡", ActivityShouJiKa::class.java),
        PageEntry("后台管理", ActivityHouTai::class.java),
        PageEntry("教程", ActivityJiaoCheng::class.java),
        PageEntry("数据同步", ActivityShuJuTongBu::class.java),
        PageEntry("账号管理", ActivityZhangHaoGuanLi::class.java),
        PageEntry("领扫码", ActivityLingSaoMa::class.java),
        PageEntry("缓存管理", ActivityHuanCunGuanLi::class.java),
        PageEntry("领赞助", ActivityLingZanZhu::class.java),
        PageEntry("阅读", ActivityYueDu::class.java),
        PageEntry("小工具", ActivityXiaoGongJu::class.java),
        PageEntry("客服", ActivityKeFu::class.java),
        PageEntry("音乐网页", ActivityYinYueWangYe::class.java),
        PageEntry("浏览 · 游戏", ActivityLiuLanX5Game::class.java),
        PageEntry("浏览 · 看书", ActivityLiuLanX5KanShu::class.java),
        PageEntry("浏览器", ActivityLiuLanX5::class.java),
        PageEntry("登录", ActivityDengLu::class.java),
        PageEntry("工具", ActivityGongJu::class.java),
        PageEntry("工具 2", ActivityGongJu2::class.java),
        PageEntry("专辑下载", ActivityZhuanJiXiaZai::class.java),
        PageEntry("令牌", ActivityLingPai::class.java),
        PageEntry("下载列表", ActivityXiaZaiLieBiao::class.java),
        PageEntry("AI 看书 1", ActivityAi1KanShu::class.java),
        PageEntry("AI 看书 2", ActivityAi2KanShu::class.java),
        PageEntry("资源", ActivityZiYuan::class.java),
        PageEntry("下载管理", ActivityXiaZaiGuanLi::class.java),
        PageEntry("说明", ActivityShuoMing::class.java),
        PageEntry("App 下载", ActivityAppXiaZai::class.java),
        PageEntry("空白页 2", ActivityKongBai2::class.java),
        PageEntry("空白页", ActivityKongBai::class.java),
        PageEntry("记录删除", ActivityJiLuDelete::class.java),
        PageEntry("设置", ActivitySheZhi::class.java),
        PageEntry("邀请码", ActivityYaoQingMa::class.java),
        PageEntry("壁纸下载", ActivityBiZhiDownload::class.java),
        PageEntry("文件管理", ActivityWenJianGuanLi::class.java),
        PageEntry("壁纸", ActivityBiZhi::class.java),
        PageEntry("首页", FrameShouYe::class.java),
        PageEntry("记录", FrameJiLu::class.java),
        PageEntry("账号", FrameZhangHao::class.java),
        PageEntry("推荐", FremeTuiJian::class.java),
        PageEntry("背景", ActivityBeiJing::class.java),
        PageEntry("搜索", ActivitySouSuo::class.java),
        PageEntry("主播", ActivityZhuBo::class.java),
        PageEntry("AI 播放", ActivityAiBoFang::class.java),
        PageEntry("专辑", ActivityZhuanJi::class.java),
        PageEntry("浏览 · 单页", ActivityLiuLanX5Single::class.java),
        PageEntry("工具 3", ActivityGongJu3Xm::class.java),
        PageEntry("工具 3", ActivityGongJu3Wp123::class.java),
        PageEntry("开屏", ActivityKaiPing::class.java),
        PageEntry("内测提示", ActivityBetaActiveAlert::class.java),
    )

    /**
     * Launches cls with an explicit Intent that carries no extras and no flags, so the target gets
     * no data from the caller and opens with its own declared launch mode.
     */
    fun start(ctx: Context, cls: Class<out Activity>) {
        // No FLAG_ACTIVITY_NEW_TASK is added, so ctx should be an Activity; the platform rejects a
        // start from an application or service context without that flag. Platform failures, such
        // as a target not declared in the manifest, are not caught here and reach the caller.
        ctx.startActivity(Intent(ctx, cls))
    }
}
