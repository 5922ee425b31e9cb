/*
 * Resolves a click handler name to the Activity class it opens, using one fixed lookup table held
 * by a singleton object. The table is built once, when Routes is first touched, and is read-only
 * after that. of() is a thin read over it that returns only a Class; nothing here builds an Intent
 * or starts an Activity. Many handler names share one target, so the mapping is many-to-one and
 * cannot be reversed to find a single handler from an Activity class.
 */
package cn.ms.pages.replica.activity

import android.app.Activity
import cn.ms.pages.replica.pages.ActivityAiBoFang
import cn.ms.pages.replica.pages.ActivityAiKanShu1BenDi
import cn.ms.pages.replica.pages.ActivityAppErWeiMa
import cn.ms.pages.replica.pages.ActivityAppXiaZai
import cn.ms.pages.replica.pages.ActivityBeiJing
import cn.ms.pages.replica.pages.ActivityDaoRuDb
import cn.ms.pages.replica.pages.ActivityDaoRuFile
import cn.ms.pages.replica.pages.ActivityDengLu
import cn.ms.pages.replica.pages.ActivityGongJu
import cn.ms.pages.replica.pages.ActivityGongJu2
import cn.ms.pages.replica.pages.ActivityHuanCunGuanLi
import cn.ms.pages.replica.pages.ActivityJiLuDelete
import cn.ms.pages.replica.pages.ActivityJiaoCheng
import cn.ms.pages.replica.pages.ActivityJingHua
import cn.ms.pages.replica.pages.ActivityJingHuaGuanLi
import cn.ms.pages.replica.pages.ActivityKeFu
import cn.ms.pages.replica.pages.ActivityLingPai
import cn.ms.pages.replica.pages.ActivityLingZanZhu
import cn.ms.pages.replica.pages.ActivityLiuLanX5
import cn.ms.pages.replica.pages.ActivitySaoMa
import cn.ms.pages.replica.pages.ActivitySaoMaXiangCe
import cn.ms.pages.replica.pages.ActivitySheZhi
import cn.ms.pages.replica.pages.ActivityShouCangSouSuo
import cn.ms.pages.replica.pages.ActivityShuJuTongBu
import cn.ms.pages.replica.pages.ActivityShuoMing
import cn.ms.pages.replica.pages.ActivitySouSuo
import cn.ms.pages.replica.pages.ActivitySouSuoWb
import cn.ms.pages.replica.pages.ActivityText
import cn.ms.pages.replica.pages.ActivityTtsXiaZai
import cn.ms.pages.replica.pages.ActivityWangPan
import cn.ms.pages.replica.pages.ActivityWangPanWangYe
import cn.ms.pages.replica.pages.ActivityWenJianGuanLi
import cn.ms.pages.replica.pages.ActivityXiaZaiGuanLi
import cn.ms.pages.replica.pages.ActivityXiaZaiLieBiao
import cn.ms.pages.replica.pages.ActivityYaoQingMa
import cn.ms.pages.replica.pages.ActivityYinYueBenDi
import cn.ms.pages.replica.pages.ActivityYueDu
import cn.ms.pages.replica.pages.ActivityZhangHaoGuanLi
import cn.ms.pages.replica.pages.ActivityZhuBo
import cn.ms.pages.replica.pages.ActivityZhuanJi
import cn.ms.pages.replica.pages.ActivityZhuiGengShuaXin
import cn.ms.pages.replica.pages.ActivityZiYuan
import cn.ms.pages.replica.pages.FrameJiLu

/**
 * Maps click handler names to the Activity each handler opens.
 */
object Routes {
    /**
     * Read-only map from exact handler name to target Activity class. The Class<out Activity> type
     * means the compiler accepts only Activity subclasses as values, and that includes FrameJiLu.
     * Keys are matched as whole strings and are case-sensitive. Several keys deliberately point to
     * the same class: for example, baiDuClick, biYingClick, souGouClick, kuaKeClick, yandexClick,
     * zhanWaiClick, daKaiClick and chuanKou1Click through chuanKou4Click all resolve to
     * ActivityLiuLanX5. mapOf keeps the last pair when a key repeats, so a repeated key would
     * silently replace the earlier entry instead of failing. When adding a route, give it a unique
     * key.
     */
    val table: Map<String, Class<out Activity>> = mapOf(
        "anZhuangJiaoChengClick" to ActivityJiaoCheng::class.java,
        "appCeShiClick" to ActivityAppXiaZai::class.java,
        "appXaiZaiBenClick" to ActivityAppXiaZai::class.java,
        "appXaiZaiClick1" to ActivityAppXiaZai::class.java,
        "appXaiZaiClick2" to ActivityAppXiaZai::class.java,
        "appXaiZaiClick3" to ActivityAppXiaZai::class.java,
        "baiDuClick" to ActivityLiuLanX5::class.java,
        "baiMingDanClick" to ActivitySheZhi::class.java,
        "beiJingClick" to ActivityBeiJing::class.java,
        "biYingClick" to ActivityLiuLanX5::class.java,
        "boFangClick" to ActivityAiBoFang::class.java,
        "boShangClick" to ActivityAiBoFang::class.java,
        "boXiaClick" to ActivityAiBoFang::class.java,
        "boXiaDialogClick" to ActivityZhuanJi::class.java,
        "chaJianClick" to ActivityGongJu2::class.java,
        "chaXunClick" to ActivitySouSuo::class.java,
        "changLiangClick" to ActivityGongJu2::class.java,
        "chongMingMingClick" to ActivityWenJianGuanLi::class.java,
        "chongXinFenZhangClick" to ActivityAppErWeiMa::class.java,
        "chongZhiClick" to ActivitySheZhi::class.java,
        "chuanKou1Click" to ActivityLiuLanX5::class.java,
        "chuanKou2Click" to ActivityLiuLanX5::class.java,
        "chuanKou3Click" to ActivityLiuLanX5::class.java,
        "chuanKou4Click" to ActivityLiuLanX5::class.java,
        "configClick" to ActivityGongJu2::class.java,
        "daKaiClick" to ActivityLiuLanX5::class.java,
        "daoRuClick" to ActivityDaoRuFile::class.java,
        "deleteClick" to ActivityJiLuDelete::class.java,
        "dianNaoClick" to ActivityWangPanWangYe::class.java,
        "downloadClick" to ActivityXiaZaiGuanLi::class.java,
        "downloadOnClick" to ActivityTtsXiaZai::class.java,
        "fenXiangClick" to ActivityAppErWeiMa::class.java,
        "gengDuoClick" to ActivityZiYuan::class.java,
        "gengXinClick" to ActivityShuoMing::class.java,
        "gengXinRiZhiClick" to ActivityShuoMing::class.java,
        "gongJuClick" to ActivityGongJu::class.java,
        "gouMaiClick" to ActivityLingPai::class.java,
        "huanCunClick" to ActivityHuanCunGuanLi::class.java,
        "huanCunQingLiClick" to ActivityHuanCunGuanLi::class.java,
        "huanYuanClick" to ActivityDaoRuDb::class.java,
        "huoQuClick" to ActivityYaoQingMa::class.java,
        "jianCeClick" to ActivityShuJuTongBu::class.java,
        "jianChaGengXinClick" to ActivityShuoMing::class.java,
        "jianJieClick" to ActivityShuoMing::class.java,
        "jiaoChengClick" to ActivityJiaoCheng::class.java,
        "jingHuaClick" to ActivityJingHua::class.java,
        "jingHuaGuanLiClick" to ActivityJingHuaGuanLi::class.java,
        "kanShiPinClick" to ActivityAiBoFang::class.java,
        "kanShuClick" to ActivityYueDu::class.java,
        "kanShuHuanCunClick" to ActivityHuanCunGuanLi::class.java,
        "kanShuSouSuoOnClick" to ActivityShouCangSouSuo::class.java,
        "kuaKeClick" to ActivityLiuLanX5::class.java,
        "langDuYinQingClick" to ActivityTtsXiaZai::class.java,
        "liXianJiaoChengClick" to ActivityJiaoCheng::class.java,
        "liXianTTSClick" to ActivityTtsXiaZai::class.java,
        "lianXiKeFuClick" to ActivityKeFu::class.java,
        "lieBiaoClick" to ActivityXiaZaiLieBiao::class.java,
        "lingQuClick" to ActivityLingZanZhu::class.java,
        "mobileLoginClick" to ActivityDengLu::class.java,
        "piLiangClick" to ActivityXiaZaiGuanLi::class.java,
        "piLiangDaoRuClick" to ActivityDaoRuFile::class.java,
        "piLiangShanChuClick" to ActivityJiLuDelete::class.java,
        "piLiangXiaZaiClick" to ActivityXiaZaiGuanLi::class.java,
        "qiTaClick" to ActivityGongJu2::class.java,
        "qingLiClick" to ActivityHuanCunGuanLi::class.java,
        "renGongClick" to ActivityJingHuaGuanLi::class.java,
        "riZhiClick" to ActivityText::class.java,
        "saoMaClick" to ActivitySaoMa::class.java,
        "saoMiaoKuaiSuClick" to ActivitySaoMa::class.java,
        "saoMiaoQuanPanClick" to ActivitySaoMa::class.java,
        "shanChuClick" to ActivityJiLuDelete::class.java,
        "sheZhiClick" to ActivitySheZhi::class.java,
        "shengChengClick" to ActivityAppErWeiMa::class.java,
        "shiYongJiaoChengClick" to ActivityJiaoCheng::class.java,
        "shouCangClick" to ActivityShouCangSouSuo::class.java,
        "shouDongClick" to ActivityYueDu::class.java,
        "souGouClick" to ActivityLiuLanX5::class.java,
        "souSuoClick" to ActivitySouSuo::class.java,
        "souTuShuClick" to ActivitySouSuoWb::class.java,
        "tianJiaClick" to ActivityWangPan::class.java,
        "tingShuClick" to ActivityAiKanShu1BenDi::class.java,
        "tingShuSouSuoOnClick" to ActivitySouSuo::class.java,
        "tuPianHuanCunClick" to ActivityHuanCunGuanLi::class.java,
        "uploadClick" to ActivityDaoRuFile::class.java,
        "wangPanClick" to ActivityWangPan::class.java,
        "wenGaoClick" to ActivityText::class.java,
        "wenJianHuanCunClick" to ActivityWenJianGuanLi::class.java,
        "wxLoginClick" to ActivityDengLu::class.java,
        "xiaZaiClick" to ActivityXiaZaiGuanLi::class.java,
        "xiaZaiDeleteClick" to ActivityJiLuDelete::class.java,
        "xiangCeClick" to ActivitySaoMaXiangCe::class.java,
        "xinJianClick" to ActivityDaoRuFile::class.java,
        "xinXiLiuZhongClick" to ActivityZhuBo::class.java,
        "xiuGaiClick" to ActivityZhangHaoGuanLi::class.java,
        "xiuTanClick" to ActivityZhangHaoGuanLi::class.java,
        "xuanJiClick" to ActivityZhuanJi::class.java,
        "xuanZhuanBoClick" to ActivityAiBoFang::class.java,
        "xuanZhuanKanClick" to ActivityYueDu::class.java,
        "xuanZhuanKanClick1" to ActivityYueDu::class.java,
        "yandexClick" to ActivityLiuLanX5::class.java,
        "yiDongClick" to ActivityWenJianGuanLi::class.java,
        "yiJianLoginClick" to ActivityDengLu::class.java,
        "yinYueClick" to ActivityYinYueBenDi::class.java,
        "yueDuMoShiClick" to ActivityYueDu::class.java,
        "zaiZianHuanCunClick" to ActivityHuanCunGuanLi::class.java,
        "zanZhuClick" to ActivityLingZanZhu::class.java,
        "zhanWaiClick" to ActivityLiuLanX5::class.java,
        "zhuCeClick" to ActivityDengLu::class.java,
        "zhuXiaoClick" to ActivityDengLu::class.java,
        "zhuXiaoClick2" to ActivityDengLu::class.java,
        "zhuanLingPaiClick" to ActivityLingPai::class.java,
        "zhuangLingPaiClick" to ActivityLingPai::class.java,
        "zhuiGengClick" to ActivityZhuiGengShuaXin::class.java,
        "zhuiGengKanClick" to ActivityZhuiGengShuaXin::class.java,
        "zhuiGengShuaXinClick" to ActivityZhuiGengShuaXin::class.java,
        "zhuiGengTingClick" to ActivityZhuiGengShuaXin::class.java,
        "ziDongYueDuClick" to ActivityYueDu::class.java,
        "zuiJinBoFangClick" to FrameJiLu::class.java,
    )

    /**
     * Looks up the handler name directly in table, with no trimming, case folding or fallback. Any
     * name that is not a key, including an empty string or a name that differs only in case,
     * returns null, and the caller must handle that null. For example, of("wxLoginClick") returns
     * ActivityDengLu::class.java, while of("WxLoginClick") returns null.
     */
    fun of(handler: String): Class<out Activity>? = table[handler]
}
