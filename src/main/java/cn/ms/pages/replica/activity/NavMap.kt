/*
 * Routes taps on views to Activity screens through a fixed two-level table, keyed first by layout
 * resource id and then by view id. Callers read one layout's table through of or count, or pass
 * the layout to bindAll. bindAll walks a view tree depth-first and attaches a listener to each
 * view whose id is in that table; the listener starts the mapped Activity. install runs bindAll on
 * the window's decor view once and again after every global layout pass, so views added later also
 * get bound. A view tag under R.id.idRoutesTag records the target already attached, so repeated
 * passes do not bind the same view twice.
 */
package cn.ms.pages.replica.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import cn.ms.pages.replica.R
import cn.ms.pages.replica.pages.ActivityAi1KanShu
import cn.ms.pages.replica.pages.ActivityAiBoFang
import cn.ms.pages.replica.pages.ActivityAiKanShu2BenDi
import cn.ms.pages.replica.pages.ActivityAppErWeiMa
import cn.ms.pages.replica.pages.ActivityAppXiaZai
import cn.ms.pages.replica.pages.ActivityBeiJing
import cn.ms.pages.replica.pages.ActivityBiZhi
import cn.ms.pages.replica.pages.ActivityDb
import cn.ms.pages.replica.pages.ActivityDengLu
import cn.ms.pages.replica.pages.ActivityGongJu
import cn.ms.pages.replica.pages.ActivityHuanCunGuanLi
import cn.ms.pages.replica.pages.ActivityJiLuDelete
import cn.ms.pages.replica.pages.ActivityJiaoCheng
import cn.ms.pages.replica.pages.ActivityJingHua
import cn.ms.pages.replica.pages.ActivityJingHuaGuanLi
import cn.ms.pages.replica.pages.ActivityKeFu
import cn.ms.pages.replica.pages.ActivityLingPai
import cn.ms.pages.replica.pages.ActivityLingZanZhu
import cn.ms.pages.replica.pages.ActivityLiuLanX5
import cn.ms.pages.replica.pages.ActivityLiuLanX5KanShu
import cn.ms.pages.replica.pages.ActivitySaoMa
import cn.ms.pages.replica.pages.ActivitySaoMaErWei
import cn.ms.pages.replica.pages.ActivitySheZhi
import cn.ms.pages.replica.pages.ActivityShouCangSouSuo
import cn.ms.pages.replica.pages.ActivityShuJuTongBu
import cn.ms.pages.replica.pages.ActivityShuoMing
import cn.ms.pages.replica.pages.ActivitySouSuo
import cn.ms.pages.replica.pages.ActivitySouSuoWb
import cn.ms.pages.replica.pages.ActivityText
import cn.ms.pages.replica.pages.ActivityTtsXiaZai
import cn.ms.pages.replica.pages.ActivityTtsXiaZaiX
import cn.ms.pages.replica.pages.ActivityWangPan123
import cn.ms.pages.replica.pages.ActivityWenJianGuanLi
import cn.ms.pages.replica.pages.ActivityXiaZaiGuanLi
import cn.ms.pages.replica.pages.ActivityYinYueBenDi
import cn.ms.pages.replica.pages.ActivityYinYueWangYe
import cn.ms.pages.replica.pages.ActivityYueDu
import cn.ms.pages.replica.pages.ActivityZhangHaoGuanLi
import cn.ms.pages.replica.pages.ActivityZhuBo
import cn.ms.pages.replica.pages.ActivityZhuanJi
import cn.ms.pages.replica.pages.ActivityZhuiGengShuaXin
import cn.ms.pages.replica.pages.ActivityZiYuan
import cn.ms.pages.replica.pages.FrameJiLu
import cn.ms.pages.replica.pages.FrameShouYe
import cn.ms.pages.replica.pages.FrameZhangHao
import cn.ms.pages.replica.pages.FremeTuiJian

/**
 * 页面导航映射表。
 *
 * 外行读法："页面名字 → 按钮 id → 点了跳到哪个页面"。一张大表就是全局导航。
 *
 * 用法：
 *   override fun onCreate(...) {
 *     setContentView(R.layout.activity_xxx)
 *     NavMap.install(this, R.layout.activity_xxx)
 *   }
 */
object NavMap {

    /** 公共：layout id → (view id → target Activity Class) */
    private val byLayout: Map<Int, Map<Int, Class<out Activity>>> = mapOf(
        R.layout.activity_ai_1kan_shu to mapOf(R.id.huaDongId to ActivityAi1KanShu::class.java),
        R.layout.activity_ai_bo_fang to mapOf(R.id.beiJingId to ActivityBeiJing::class.java, R.id.boSearchTitleId to ActivitySouSuo::class.java, R.id.shouCangImageId to ActivityShouCangSouSuo::class.java),
        R.layout.activity_ai_kan_shu1_ben_di to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java),
        R.layout.activity_ai_kan_shu2_ben_di to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java, R.id.chongXinFenZhangId to ActivityAiKanShu2BenDi::class.java, R.id.lieBiaoId to ActivityAiKanShu2BenDi::class.java, R.id.shuoMingId to ActivityShuoMing::class.java),
        R.layout.activity_app_er_wei_ma to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java, R.id.erWeiMaId to ActivityAppErWeiMa::class.java),
        R.layout.activity_app_xia_zai to mapOf(R.id.erWeiMaId to ActivityAppErWeiMa::class.java, R.id.shuoMingId to ActivityShuoMing::class.java),
        R.layout.activity_bei_jing to mapOf(R.id.beiJingId to ActivityBeiJing::class.java, R.id.huaDongId to ActivityBeiJing::class.java, R.id.kanShuId to ActivityYueDu::class.java, R.id.quanBuId to ActivityBeiJing::class.java, R.id.xuanZeId to ActivityBeiJing::class.java),
        R.layout.activity_bi_zhi to mapOf(R.id.searchItemListId to ActivityBiZhi::class.java),
        R.layout.activity_dao_chu_db to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java),
        R.layout.activity_dao_chu_file to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java),
        R.layout.activity_dao_ru_db to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java),
        R.layout.activity_dao_ru_file to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java),
        R.layout.activity_deng_lu to mapOf(R.id.huaDongId to ActivityDengLu::class.java),
        R.layout.activity_gong_ju to mapOf(R.id.neiRongId to ActivityText::class.java),
        R.layout.activity_gong_ju2 to mapOf(R.id.neiRongId to ActivityText::class.java),
        R.layout.activity_huan_cun_guan_li to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java),
        R.layout.activity_ji_lu_delete to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java),
        R.layout.activity_jing_hua to mapOf(R.id.huaDongId to ActivityJingHua::class.java, R.id.neiRongId to ActivityJingHuaGuanLi::class.java),
        R.layout.activity_jing_hua_guan_li to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java),
        R.layout.activity_kong_bai2 to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java),
        R.layout.activity_ling_pai to mapOf(R.id.lingPaiTextId to ActivityLingPai::class.java),
        R.layout.activity_ling_sao_ma to mapOf(R.id.lingPaiTextId to ActivityLingPai::class.java),
        R.layout.activity_ling_zan_zhu to mapOf(R.id.lingPaiTextId to ActivityLingPai::class.java, R.id.neiRongId to ActivityText::class.java, R.id.shuoMingId to ActivityShuoMing::class.java),
        R.layout.activity_liu_lan_x5 to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java),
        R.layout.activity_liu_lan_x5_kanshu to mapOf(R.id.diBuId to ActivityLiuLanX5KanShu::class.java),
        R.layout.activity_liu_lan_x5_sing to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java),
        R.layout.activity_main to mapOf(R.id.jiLuButId to FrameJiLu::class.java, R.id.shouYeButId to FrameShouYe::class.java, R.id.tuPianImageId to ActivityAiBoFang::class.java, R.id.tuiJianButId to FremeTuiJian::class.java, R.id.xuanZhuanBoId to ActivityAiBoFang::class.java, R.id.xuanZhuanKanId to ActivityYueDu::class.java, R.id.zhanghHaoButId to FrameZhangHao::class.java),
        R.layout.activity_sao_ma_er_wei to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java, R.id.erWeiMaId to ActivitySaoMaErWei::class.java, R.id.textId to ActivityText::class.java),
        R.layout.activity_she_zhi to mapOf(R.id.huaDongId to ActivitySheZhi::class.java),
        R.layout.activity_shou_cang_sou_suo to mapOf(R.id.searchItemListId to ActivityZhuanJi::class.java, R.id.souSuoId to ActivitySouSuo::class.java),
        R.layout.activity_shu_ju_tong_bu to mapOf(R.id.textId to ActivityText::class.java),
        R.layout.activity_sou_suo to mapOf(R.id.jiaZaiId to ActivitySouSuo::class.java, R.id.searchItemListId to ActivityZhuanJi::class.java, R.id.souSuoId to ActivitySouSuo::class.java),
        R.layout.activity_sou_suo_wb to mapOf(R.id.souSuoId to ActivitySouSuo::class.java),
        R.layout.activity_text to mapOf(R.id.neiRongId to ActivityText::class.java),
        R.layout.activity_tts_xia_zai to mapOf(R.id.neiRongId to ActivityTtsXiaZai::class.java),
        R.layout.activity_tts_xia_zaix to mapOf(R.id.neiRongId to ActivityTtsXiaZaiX::class.java),
        R.layout.activity_wang_pan to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java),
        R.layout.activity_wang_pan_123 to mapOf(R.id.jiaoChengId to ActivityJiaoCheng::class.java, R.id.shuoMingId to ActivityShuoMing::class.java),
        R.layout.activity_wangpan_wangye to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java),
        R.layout.activity_wen_jian_guan_li to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java, R.id.diBuId to ActivityWenJianGuanLi::class.java, R.id.souSuoId to ActivitySouSuo::class.java),
        R.layout.activity_xia_zai_guan_li to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java),
        R.layout.activity_xia_zai_liebiao to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java),
        R.layout.activity_xie_yi to mapOf(R.id.textId to ActivityText::class.java),
        R.layout.activity_yin_yue_bendi to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java, R.id.diBuId to ActivityYinYueBenDi::class.java),
        R.layout.activity_yin_yue_wangye to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java, R.id.diBuId to ActivityYinYueWangYe::class.java),
        R.layout.activity_yue_du to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java),
        R.layout.activity_zhang_hao_guan_li to mapOf(R.id.diBuId to ActivityZhangHaoGuanLi::class.java, R.id.zhangHaoId to FrameZhangHao::class.java),
        R.layout.activity_zhu_bo to mapOf(R.id.searchItemListId to ActivityZhuanJi::class.java, R.id.souSuoId to ActivitySouSuo::class.java),
        R.layout.activity_zhuan_ji to mapOf(R.id.shouCangImageId to ActivityShouCangSouSuo::class.java, R.id.zhuanJiId to ActivityZhuanJi::class.java),
        R.layout.activity_zhuan_ji_xia_zai to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java),
        R.layout.activity_zhui_geng_shua_xin to mapOf(R.id.boSearchTitleId to ActivitySouSuo::class.java, R.id.jiaZaiId to ActivityZhuiGengShuaXin::class.java, R.id.textId to ActivityText::class.java),
        R.layout.adapter_ji_lu_delete to mapOf(R.id.zhuBo to ActivityZhuBo::class.java),
        R.layout.adapter_kanshu_bd_liebiao1 to mapOf(R.id.zhuBo to ActivityZhuBo::class.java),
        R.layout.adapter_kanshu_huanyuan to mapOf(R.id.zhuBo to ActivityZhuBo::class.java),
        R.layout.adapter_log_item to mapOf(R.id.textId to ActivityText::class.java),
        R.layout.adapter_search_item to mapOf(R.id.zhuBo to ActivityZhuBo::class.java),
        R.layout.adapter_tts_item to mapOf(R.id.textId to ActivityText::class.java),
        R.layout.adapter_tts_xia_zai to mapOf(R.id.textId to ActivityText::class.java),
        R.layout.adapter_xuan_ji_item to mapOf(R.id.textId to ActivityText::class.java),
        R.layout.adapter_xuan_ji_sou to mapOf(R.id.textId to ActivityText::class.java),
        R.layout.dialog_kan_shu_sou_suo to mapOf(R.id.shuoMingId to ActivityShuoMing::class.java),
        R.layout.dialog_kanshu_beijing to mapOf(R.id.beiJingId to ActivityBeiJing::class.java),
        R.layout.dialog_kanshu_huanyuan to mapOf(R.id.souSuoId to ActivitySouSuo::class.java),
        R.layout.dialog_kanshu_qita to mapOf(R.id.beiJingId to ActivityBeiJing::class.java, R.id.sheZhiId to ActivitySheZhi::class.java),
        R.layout.dialog_tts_xiazai to mapOf(R.id.textId to ActivityText::class.java),
        R.layout.dialog_wang_pan_cjzj to mapOf(R.id.zhuBo to ActivityZhuBo::class.java),
        R.layout.dialog_wang_pan_user to mapOf(R.id.zhangHaoId to FrameZhangHao::class.java),
        R.layout.dialog_xuan_ji to mapOf(R.id.souSuoLinearId to ActivitySouSuo::class.java),
        R.layout.dialog_yun_an_zhuang to mapOf(R.id.textId to ActivityText::class.java),
        R.layout.dialog_zhi_fu_fang_shi to mapOf(R.id.saoMaId to ActivitySaoMa::class.java),
        R.layout.dialog_zhuan_ji_sou_suo to mapOf(R.id.souSuoId to ActivitySouSuo::class.java),
        R.layout.frame_shou_ye to mapOf(R.id.editTextId to ActivitySouSuo::class.java, R.id.hongBaoGridId to ActivityLingZanZhu::class.java, R.id.hongBaoId to ActivityLingZanZhu::class.java, R.id.hongBaoTextId to ActivityLingZanZhu::class.java, R.id.saoMiaoId to ActivitySaoMa::class.java, R.id.souSuoId to ActivitySouSuo::class.java, R.id.souSuoLinearId to ActivitySouSuo::class.java, R.id.tuiJianQuYuId to ActivityZhuanJi::class.java),
        R.layout.frame_tui_jian to mapOf(R.id.biaoTiId to ActivitySouSuoWb::class.java, R.id.editTextId to ActivitySouSuoWb::class.java, R.id.saoMiaoId to ActivitySaoMa::class.java, R.id.souSuoId to ActivitySouSuoWb::class.java),
        R.layout.frame_zhang_hao to mapOf(R.id.appXaiZaiId to ActivityAppXiaZai::class.java, R.id.appXiaZaiId to ActivityAppXiaZai::class.java, R.id.ceShiId to ActivityAppXiaZai::class.java, R.id.ceShiId2 to ActivityAppXiaZai::class.java, R.id.ceShiId3 to ActivityAppXiaZai::class.java, R.id.chaPingcId to ActivityLiuLanX5::class.java, R.id.dbId to ActivityDb::class.java, R.id.dengLuId to ActivityDengLu::class.java, R.id.fenXiangId to ActivityAppErWeiMa::class.java, R.id.fenXiangTextId to ActivityAppErWeiMa::class.java, R.id.gengXinRiZhiId to ActivityShuoMing::class.java, R.id.gongJuId to ActivityGongJu::class.java, R.id.huanCunGuanLiId to ActivityHuanCunGuanLi::class.java, R.id.huanCunTextId to ActivityHuanCunGuanLi::class.java, R.id.jiLicId to ActivityJiLuDelete::class.java, R.id.jiLicId2 to ActivityJiLuDelete::class.java, R.id.jianChaGengXinId to ActivityShuoMing::class.java, R.id.jianChaTextId to ActivityShuoMing::class.java, R.id.jiaoChengId to ActivityJiaoCheng::class.java, R.id.keFuId to ActivityKeFu::class.java, R.id.lingPaiTextId to ActivityLingPai::class.java, R.id.neiBuChId to ActivityLiuLanX5::class.java, R.id.quanPingcId to ActivityLiuLanX5::class.java, R.id.sheZhiId to ActivitySheZhi::class.java, R.id.shuoMingId to ActivityShuoMing::class.java, R.id.tingShuShiChangId to ActivityJiLuDelete::class.java, R.id.wangPan123Id to ActivityWangPan123::class.java, R.id.webTestId to ActivityLiuLanX5::class.java, R.id.xiaZaiGuanLiId to ActivityXiaZaiGuanLi::class.java, R.id.xinXiLiuId to ActivityZhuBo::class.java, R.id.xinXiLiucId to ActivityZhuBo::class.java, R.id.xinXiLiucId2 to ActivityZhuBo::class.java, R.id.yeJianMoShiId to ActivityBeiJing::class.java, R.id.yueDuId to ActivityYueDu::class.java, R.id.yunDuanTongBuId to ActivityShuJuTongBu::class.java, R.id.zhangHaoGuanLiId to ActivityZhangHaoGuanLi::class.java, R.id.zhangHaoId to ActivityZhangHaoGuanLi::class.java, R.id.zhuanLingPaiId to ActivityLingPai::class.java, R.id.ziYuanId to ActivityZiYuan::class.java),
        R.layout.toast_zidingyi to mapOf(R.id.textId to ActivityText::class.java),
        R.layout.xuan_fu_ti_shi to mapOf(R.id.textId to ActivityText::class.java),
        R.layout.xuan_fu_tts to mapOf(R.id.textId to ActivityText::class.java),
    )

    /** 全部 layout 的跳转条目总数 */
    val total: Int = byLayout.values.sumOf { it.size }

    /**
     * Returns the view-id-to-target map for one layout. An unknown layout id gives an empty map
     * instead of null, so callers can iterate without a check. For example,
     * of(R.layout.activity_bei_jing) has five entries; four point back to ActivityBeiJing and
     * kanShuId points to ActivityYueDu.
     */
    fun of(layoutId: Int): Map<Int, Class<out Activity>> = byLayout[layoutId] ?: emptyMap()
    /**
     * Number of routed view ids for the layout, and 0 for a layout absent from the table. For
     * example, count(R.layout.activity_main) is 7.
     */
    fun count(layoutId: Int): Int = byLayout[layoutId]?.size ?: 0

    /**
     * 给 [activity] 一次性装好 [layoutId] 里所有命中的 view 点击跳转。
     * view 没命中 → 不动它（保留原来的 onClick）。已装过的不会被重复装。
     *
     * @param root 为 null 时用 activity 的 decorView
     * @param skip 显式跳过的 viewId（比如手写过的别覆盖）
     * @return 本次新装的 view 数
     */
    fun bindAll(activity: Activity, layoutId: Int, root: View?, skip: Set<Int> = emptySet()): Int {
        // A layout with no table returns 0 before any view is visited, so nothing in the tree is
        // touched.
        val table = byLayout[layoutId] ?: return 0
        // Falls back to the decor view when no root is given. If the activity has no window
        // either, binding is skipped and 0 is returned. Matching is by view id only: every view
        // under this root whose id is in the table gets bound, whether or not it was inflated from
        // layoutId.
        val rootView = root ?: activity.window?.decorView ?: return 0
        // Counts only views that receive a new listener in this call. Views stopped by the tag
        // check are not counted, so a second pass over an unchanged tree returns 0.
        var bound = 0
        // The lambda is applied to rootView itself as well as to every descendant, with parents
        // handled before their children.
        walk(rootView) { v ->
            val id = v.id
            // Views without an id, and ids the caller listed in skip, keep whatever listener they
            // already have. return@walk leaves only this lambda call, so the view's children are
            // still visited.
            if (id == View.NO_ID || id in skip) return@walk
            // Ids missing from this layout's table are left alone as well, and their subtree is
            // still walked.
            val target = table[id] ?: return@walk
            // 防重复装
            val tag = v.getTag(R.id.idRoutesTag)
            // Identity comparison works because each target in the table is a single Class object,
            // and that same object is stored as the tag below. A view already pointing at this
            // target is not rebound. If the tag holds a different target, the view is rebound to
            // the new one. This happens, for example, when install is also called with another
            // layout whose table maps the same id elsewhere.
            if (tag === target) return@walk
            // The tag is written before the listener so the next pass sees this view as bound. A
            // newly inflated view carries no tag and is bound on the next pass that reaches it.
            v.setTag(R.id.idRoutesTag, target)
            // AdapterView rejects setOnClickListener with a runtime exception, so list-like views
            // get an item click listener instead. Every item, whatever its position or row id,
            // opens the same target.
            if (v is AdapterView<*>) {
                v.setOnItemClickListener { _, _, _, _ ->
                    activity.startActivity(Intent(activity, target))
                }
            } else {
                // Marks the view clickable so it receives tap events for the listener set next,
                // even if its layout left it non-clickable.
                v.isClickable = true
                // A view holds a single OnClickListener, so this replaces any listener set
                // earlier, including hand-written ones. Ids that must keep their own handler have
                // to be passed in skip. Each tap builds a new explicit Intent from activity to
                // target, with no extras or flags.
                v.setOnClickListener {
                    activity.startActivity(Intent(activity, target))
                }
            }
            // Incremented only after a listener is actually attached. For example, a first pass
            // over a tree holding all five activity_bei_jing ids returns 5, and the next pass over
            // the same tree returns 0.
            bound++
        }
        // The count covers this call only and is not stored anywhere; install ignores it.
        return bound
    }

    /** 一行装完：自动用 decorView，无需自己找 root。 */
    fun install(activity: Activity, layoutId: Int, skip: Set<Int> = emptySet()) {
        // Without a window there is nothing to walk, so install returns without binding or
        // registering anything. The global layout listener added below is never removed and does a
        // full tree walk after every layout pass. Calling install again on the same activity adds
        // one more listener per call; the tag check keeps views from being bound twice.
        val decor = activity.window?.decorView ?: return
        // 第一次绑定跑一遍
        bindAll(activity, layoutId, decor, skip)
        // 之后每次布局重新遍历
        decor.viewTreeObserver.addOnGlobalLayoutListener { bindAll(activity, layoutId, decor, skip) }
    }

    /**
     * Recursive pre-order traversal: f runs on a view before its children, so the recursion depth
     * matches the depth of the view tree.
     */
    private fun walk(v: View, f: (View) -> Unit) {
        // f runs before the recursion, so returning early from f never cuts off the walk into v's
        // children.
        f(v)
        if (v is ViewGroup) {
            // The range 0 until childCount is fixed when the loop starts, and children are visited
            // in index order.
            for (i in 0 until v.childCount) walk(v.getChildAt(i), f)
        }
    }
}
