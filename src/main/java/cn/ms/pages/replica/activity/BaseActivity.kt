/*
 * Serves as the base class for the replica pages and holds every click entry point those pages
 * share. onCreate first reads the page arguments from the Intent, then inflates layoutId, then
 * passes that same id to the navigation, settings and content installers. Clicks arrive through
 * public methods that take a View, which is the signature a layout's android:onClick attribute
 * calls by name, or through act. act tries the host override, then Routes, then a toast. Many
 * handlers first check shared static hooks (DownloadHooks, FileManagerContent.pageState,
 * chapterOverride) and fall back to PageActions or BookActions when no hook is set.
 */
package cn.ms.pages.replica.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cn.ms.pages.replica.R
import cn.ms.pages.replica.feature.source.SourceIo
import cn.ms.pages.replica.pages.ActivityAi1KanShu
import cn.ms.pages.replica.pages.ActivityAiBoFang
import cn.ms.pages.replica.pages.ActivityAppXiaZai
import cn.ms.pages.replica.pages.ActivityBeiJing
import cn.ms.pages.replica.pages.ActivityBetaActiveAlert
import cn.ms.pages.replica.pages.ActivityDaoRuFile
import cn.ms.pages.replica.pages.ActivityDengLu
import cn.ms.pages.replica.pages.ActivityGongJu
import cn.ms.pages.replica.pages.ActivityGongJu2
import cn.ms.pages.replica.pages.ActivityGongJu3Wp123
import cn.ms.pages.replica.pages.ActivityGongJu3Xm
import cn.ms.pages.replica.pages.ActivityHuanCunGuanLi
import cn.ms.pages.replica.pages.ActivityJiLuDelete
import cn.ms.pages.replica.pages.ActivityJiaoCheng
import cn.ms.pages.replica.pages.ActivityJingHua
import cn.ms.pages.replica.pages.ActivityJingHuaGuanLi
import cn.ms.pages.replica.pages.ActivityKeFu
import cn.ms.pages.replica.pages.ActivityLingPai
import cn.ms.pages.replica.pages.ActivityLingZanZhu
import cn.ms.pages.replica.pages.ActivityLiuLanX5
import cn.ms.pages.replica.pages.ActivityLiuLanX5Game
import cn.ms.pages.replica.pages.ActivityLiuLanX5KanShu
import cn.ms.pages.replica.pages.ActivityLiuLanX5Single
import cn.ms.pages.replica.pages.ActivitySaoMa
import cn.ms.pages.replica.pages.ActivitySaoMaErWei
import cn.ms.pages.replica.pages.ActivitySheZhi
import cn.ms.pages.replica.pages.ActivityShouCangSouSuo
import cn.ms.pages.replica.pages.ActivityShuoMing
import cn.ms.pages.replica.pages.ActivitySouSuo
import cn.ms.pages.replica.pages.ActivitySouSuoWb
import cn.ms.pages.replica.pages.ActivityText
import cn.ms.pages.replica.pages.ActivityTtsXiaZai
import cn.ms.pages.replica.pages.ActivityTtsXiaZaiX
import cn.ms.pages.replica.pages.ActivityWangPan
import cn.ms.pages.replica.pages.ActivityWangPanWangYe
import cn.ms.pages.replica.pages.ActivityXiaZaiGuanLi
import cn.ms.pages.replica.pages.ActivityXiaZaiLieBiao
import cn.ms.pages.replica.pages.ActivityYaoQingMa
import cn.ms.pages.replica.pages.ActivityYinYueBenDi
import cn.ms.pages.replica.pages.ActivityYueDu
import cn.ms.pages.replica.pages.ActivityZhangHaoGuanLi
import cn.ms.pages.replica.pages.ActivityZhuanJi
import cn.ms.pages.replica.pages.ActivityZhuanJiXiaZai
import cn.ms.pages.replica.pages.ActivityZhuiGengShuaXin
import cn.ms.pages.replica.ui.behavior.BookActions
import cn.ms.pages.replica.ui.behavior.PageActions
import cn.ms.pages.replica.ui.behavior.ScanActions
import cn.ms.pages.replica.ui.content.DownloadHooks
import cn.ms.pages.replica.ui.content.FileManagerContent
import cn.ms.pages.replica.ui.content.PageArgs
import cn.ms.pages.replica.ui.content.PageContent
import cn.ms.pages.replica.ui.playback.Playback
import cn.ms.pages.replica.ui.settings.Prefs
import cn.ms.pages.replica.ui.settings.SettingsBinder

import java.net.URLEncoder

/** 复刻页基类：按 layoutId 装配导航、设置与页面内容，并提供全部点击入口 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Each subclass's value is passed to setContentView and to all three installers, so this one
     * id picks both the layout and the wiring that the installers apply to it.
     */
    protected abstract val layoutId: Int
    /**
     * Empty by default, and an empty title drops the "title · " prefix from act's fallback toast.
     */
    protected open val pageTitle: String get() = ""

    /**
     * PageArgs.read runs before anything else so the page values are set before any installer
     * runs. setContentView comes before the installers so the layout's views exist when the
     * installers are called with the same id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PageArgs.read(intent)
        setContentView(layoutId)
        NavMap.install(this, layoutId)
        SettingsBinder.install(this, layoutId)
        PageContent.install(this, layoutId)
    }

    override fun onResume() {
        super.onResume()
        // A page that comes back to the front acts on its own Intent's values again, not on those of
        // the last page created.
        PageArgs.read(intent)
    }

    /** DSL act 兜底：开关型按钮把状态持久化，其余交 act(handler,label) */
    protected fun act(v: View, handler: String, label: String) {
        // A switch or checkbox stores its state under "sw_" plus the handler name. For example, a
        // checked view with handler "houTaiClick" writes true to "sw_houTaiClick" and toasts "已开启"
        // with the label. Any other view falls through to the String overload of act.
        if (v is CompoundButton) {
            val on = v.isChecked
            Prefs.setBool(this, "sw_$handler", on)
            toast(if (on) "已开启 $label" else "已关闭 $label")
        } else act(handler, label)
    }

    /** 在本地浏览器打开搜索引擎：把本页搜索词拼到 URL 后 */
    private fun openEngine(url: String, label: String) {
        // A blank keyword opens the bare engine URL. Otherwise the keyword is form-encoded as
        // UTF-8 and appended, so keyword "a b" with the Baidu prefix gives a URL ending in
        // "wd=a+b". The toast shows the final target URL.
        val kw = currentKeyword()
        val target = if (kw.isBlank()) url else url + URLEncoder.encode(kw, "UTF-8")
        startActivity(Intent(this, ActivityLiuLanX5::class.java).putExtra("url", target))
        toast("$label：$target")
    }

    /** 本页搜索词：页面参数优先，其次 Intent 的 keyword */
    private fun currentKeyword(): String =
        PageArgs.keyword.takeIf { it.isNotBlank() } ?: intent.getStringExtra("keyword") ?: ""

    /** 点击分发：宿主覆盖 → 本地真展示页直达 → 占位 Toast */
    protected fun act(handler: String, label: String) {
        // The comparison with true covers a null override and an override that returns false
        // alike, and both continue to routing. Only a true result ends the click here.
        if (clickOverride?.invoke(handler) == true) return
        // When Routes.of gives a target class, that page is started with the handler name in the
        // "clickName" extra. The return skips the log line and the toast below.
        Routes.of(handler)?.let { target ->
            startActivity(Intent(this, target).putExtra("clickName", handler))
            return
        }
        // Unrouted handlers are logged under the tag "PlaceholderClick". The toast is then built,
        // so pageTitle "设置" with label "同步" shows "设置 · 同步（复刻占位）".
        Log.w("PlaceholderClick", handler)
        val prefix = if (pageTitle.isEmpty()) "" else "$pageTitle · "
        Toast.makeText(this, "$prefix$label（复刻占位）", Toast.LENGTH_SHORT).show()
    }

    /**
     * An empty message shows nothing, so callers can pass a helper's result straight in without
     * checking it first.
     */
    protected fun toast(msg: String) {
        if (msg.isNotEmpty()) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /** 源文件导入与相册识码的回调归口 */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // super runs first so fragments and other result handlers still get the result before this
        // code returns early.
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // This request code is handled only when the result is OK and carries a data Uri;
            // otherwise the method returns quietly. The activity is recreated, rerunning
            // onCreate's install steps, only when importFromUri reports more than zero items
            // added, so an import that adds nothing leaves the page as it is.
            4321 -> {
                if (resultCode != RESULT_OK) return
                val uri = data?.data ?: return
                val added = SourceIo.importFromUri(this, uri)
                if (added > 0) recreate()
            }
            //相册选图：回图→识码交给 ScanActions
            ScanActions.REQ_PICK_IMAGE -> {
                // The same guards apply: a cancelled pick or missing Uri does nothing. A null or
                // blank decode result shows a toast, and any other text is passed on to
                // ScanActions.deliver.
                if (resultCode != RESULT_OK) return
                val uri = data?.data ?: return
                val text = ScanActions.decodeFromUri(this, uri)
                if (text.isNullOrBlank()) toast("没识别到二维码或条形码")
                else ScanActions.deliver(this, text)
            }
        }
    }

    /** 前进 = WebView 前进历史 */
    private fun webGoForward() {
        // The safe cast yields null both when the layout has no forum_context view and when that
        // view is not a WebView, and both cases show the no-history toast.
        val wv = findViewById<View?>(R.id.forum_context) as? WebView
        if (wv != null) { if (wv.canGoForward()) wv.goForward() else toast("已经在最后一页") }
        else toast("当前页面没有前进历史")
    }

    /** 返回/关闭：结束当前页 */
    protected fun back() {
        // Skips finish when the activity is already finishing, for example on a repeated tap of a
        // back button.
        if (!isFinishing) finish()
    }

    /**
     * Four handler names all lead to the same back behaviour.
     */
    fun fanHuiId(v: View) { back() }
    fun houTuiClick(v: View) { back() }
    fun shangYiCengClick(v: View) { back() }
    fun guanBiClick(v: View) { back() }
    /**
     * This toggles the same "gunDong" preference as gunDongClick, so both buttons flip one shared
     * setting.
     */
    fun tuiChuZiDongClick(v: View) { toast(PageActions.togglePref(this, "gunDong", "自动滚屏")) }
    /**
     * Uses the same finishing check as back, written inline.
     */
    fun guanBiSouSuoClick(v: View) { if (!isFinishing) finish() }
    fun qianJinClick(v: View) { webGoForward() }
    fun yinCangClick(v: View) { toast(PageActions.togglePref(this, "yinCang", "隐藏状态栏")) }
    /**
     * Toasts whatever message toggleOrientation returns; shuPingClick does the same thing.
     */
    fun xuanZhuanClick123(v: View) { toast(PageActions.toggleOrientation(this)) }
    fun queRenClick(v: View) { PageActions.confirm(this) }
    fun queDingOnClick(v: View) { PageActions.confirm(this) }
    fun quXiaoClick(v: View) { PageActions.dismissOrFinish(this) }
    fun wanChengClick(v: View) { PageActions.confirm(this, "已完成") }

    /**
     * From here, most handlers just open a fixed page through PageActions.open, and several
     * handler names share one target.
     */
    fun sheZhiClick(v: View) { PageActions.open(this, ActivitySheZhi::class.java) }
    fun configClick(v: View) { PageActions.open(this, ActivitySheZhi::class.java) }
    fun chaJianClick(v: View) { PageActions.open(this, ActivityGongJu::class.java) }
    fun changLiangClick(v: View) { PageActions.open(this, ActivityGongJu2::class.java) }
    fun qiTaClick(v: View) { PageActions.open(this, ActivityGongJu3Xm::class.java) }
    fun riZhiClick(v: View) { PageActions.open(this, ActivityText::class.java) }
    fun wenGaoClick(v: View) { PageActions.open(this, ActivityText::class.java) }
    fun jianJieClick(v: View) { PageActions.open(this, ActivityShuoMing::class.java) }
    /**
     * Unlike the neighbouring handlers, this one calls checkUpdate instead of opening a page.
     */
    fun gengXinClick(v: View) { PageActions.checkUpdate(this) }
    fun gengXinRiZhiClick(v: View) { PageActions.open(this, ActivityText::class.java) }
    fun chongZhiClick(v: View) { PageActions.resetSettings(this) }
    fun baiMingDanClick(v: View) { PageActions.open(this, ActivityJingHuaGuanLi::class.java) }
    fun jiaoChengClick(v: View) { PageActions.open(this, ActivityJiaoCheng::class.java) }
    fun anZhuangJiaoChengClick(v: View) { PageActions.open(this, ActivityJiaoCheng::class.java) }
    fun shiYongJiaoChengClick(v: View) { PageActions.open(this, ActivityJiaoCheng::class.java) }
    fun liXianJiaoChengClick(v: View) { PageActions.open(this, ActivityJiaoCheng::class.java) }
    fun lianXiKeFuClick(v: View) { PageActions.open(this, ActivityKeFu::class.java) }
    /**
     * souSuoClick runs BookActions.search, while souTuShuClick and the other search handlers open
     * ActivitySouSuo.
     */
    fun souSuoClick(v: View) { BookActions.search(this) }
    fun souTuShuClick(v: View) { PageActions.open(this, ActivitySouSuo::class.java) }
    fun tingShuSouSuoOnClick(v: View) { PageActions.open(this, ActivitySouSuo::class.java) }
    fun kanShuSouSuoOnClick(v: View) { PageActions.open(this, ActivitySouSuo::class.java) }
    fun shouCangClick(v: View) { BookActions.toggleFavorite(this) }
    fun chaXunClick(v: View) { toast(PageActions.dataStats(this)) }
    fun shuaXinClick(v: View) { PageActions.refresh(this) }
    fun shuanXinClick(v: View) { PageActions.refresh(this) }
    fun zhuiGengClick(v: View) { PageActions.open(this, ActivityZhuiGengShuaXin::class.java) }
    fun zhuiGengKanClick(v: View) { PageActions.open(this, ActivityZhuiGengShuaXin::class.java) }
    fun zhuiGengTingClick(v: View) { PageActions.open(this, ActivityZhuiGengShuaXin::class.java) }
    /**
     * Toggles playback through the Playback object, without passing the current page.
     */
    fun boFangClick(v: View) { Playback.toggle() }
    /**
     * invoke returns Unit, which is non-null, so the elvis branch runs only when
     * remoteChapterOverride is null. In that case the local book steps back one chapter;
     * boXiaClick mirrors this with +1.
     */
    fun boShangClick(v: View) { remoteChapterOverride()?.invoke(-1) ?: BookActions.stepChapter(this, -1) }
    fun boXiaClick(v: View) { remoteChapterOverride()?.invoke(1) ?: BookActions.stepChapter(this, 1) }
    /** 只有远端阅读页（Intent 带 remoteChapter）才按远端章节翻，其余页翻本地书 */
    private fun remoteChapterOverride() = chapterOverride?.takeIf { intent.getBooleanExtra(PageArgs.EXTRA_REMOTE, false) }
    fun boXiaDialogClick(v: View) { PageActions.openBook(this, ActivityAiBoFang::class.java) }
    fun tingShuClick(v: View) { PageActions.openBook(this, ActivityAiBoFang::class.java) }
    fun langDuYinQingClick(v: View) { PageActions.open(this, ActivityTtsXiaZai::class.java) }
    fun liXianTTSClick(v: View) { PageActions.open(this, ActivityTtsXiaZaiX::class.java) }
    fun downloadOnClick(v: View) { BookActions.download(this) }
    /**
     * The two buttons pass opposite steps of 15 to the same seekBy call.
     */
    fun jian15Click(v: View) { BookActions.seekBy(this, -15) }
    fun jia15Click(v: View) { BookActions.seekBy(this, 15) }
    /**
     * Both speed buttons step the same "gunDongSuDu" key with the same trailing arguments 1, 10
     * and 3 and differ only in the sign of the step, so change them together.
     */
    fun jianSuClick(v: View) { toast(PageActions.stepInt(this, "gunDongSuDu", "滚动速度", -1, 1, 10, 3)) }
    fun jiaSuClick(v: View) { toast(PageActions.stepInt(this, "gunDongSuDu", "滚动速度", 1, 1, 10, 3)) }
    fun dingShiClick(v: View) { PageActions.sleepTimerDialog(this) }
    fun ziDongDingShiClick(v: View) { toast(PageActions.togglePref(this, "ziDongDingShi", "自动定时")) }
    fun boFangJinDuClick(v: View) { PageActions.progressDialog(this) }
    /**
     * The result of systemToggle is not toasted here, unlike the togglePref handlers around it.
     */
    fun xfcBfqClick(v: View) { PageActions.systemToggle(this, "xuanFuBoFang", "悬浮播放器") }
    fun genSuiClick(v: View) { toast(PageActions.togglePref(this, "genSui", "壁纸跟随")) }
    fun tongZhiClick(v: View) { PageActions.systemToggle(this, "tongZhiLan", "通知栏控制") }
    fun tongShiTingClick(v: View) { toast(PageActions.togglePref(this, "tongShiTing", "同时听")) }
    fun tongShiTingZqClick(v: View) { toast(PageActions.togglePref(this, "tongShiTingZq", "同时听·专区")) }
    fun lanYaZanTingClick(v: View) { toast(PageActions.togglePref(this, "lanYaZanTing", "蓝牙暂停")) }
    fun lanYaZanTingZqClick(v: View) { toast(PageActions.togglePref(this, "lanYaZanTingZq", "蓝牙暂停·专区")) }
    fun lanYaXiaClick(v: View) { toast(PageActions.togglePref(this, "lanYaXiaYiJi", "蓝牙下一集")) }
    fun yeJianZanTingClick(v: View) { toast(PageActions.togglePref(this, "yeJianZanTing", "夜间暂停")) }
    fun zuiJinBoFangClick(v: View) { PageActions.open(this, ActivityShouCangSouSuo::class.java) }
    fun xuanZhuanBoClick(v: View) { PageActions.openBook(this, ActivityAiBoFang::class.java) }
    fun kanShiPinClick(v: View) { PageActions.open(this, ActivityLiuLanX5Game::class.java) }
    /**
     * The hook is copied into a local so the null check and the call use the same value. With no
     * hook set, the album page opens with the current book.
     */
    fun xuanJiClick(v: View) {
        val onSelect = DownloadHooks.selectAll
        if (onSelect != null) onSelect() else PageActions.openBook(this, ActivityZhuanJi::class.java)
    }
    fun kanShuClick(v: View) { PageActions.openBook(this, ActivityAi1KanShu::class.java) }
    fun xuanZhuanKanClick(v: View) { PageActions.openBook(this, ActivityAi1KanShu::class.java) }
    fun yueDuMoShiClick(v: View) { PageActions.open(this, ActivityYueDu::class.java) }
    fun ziDongYueDuClick(v: View) { PageActions.openBook(this, ActivityAi1KanShu::class.java) }
    fun shouDongClick(v: View) { PageActions.openBook(this, ActivityAi1KanShu::class.java) }
    /**
     * The four page-turn modes are selected by these literal strings, so the strings must match
     * what setPageMode expects.
     */
    fun zuoBianFanYeClick(v: View) { PageActions.setPageMode(this, "左翻页") }
    fun youBianFanYeClick(v: View) { PageActions.setPageMode(this, "右翻页") }
    fun diBuFanYeClick(v: View) { PageActions.setPageMode(this, "底部翻页") }
    fun volumeFanYeClick(v: View) { PageActions.setPageMode(this, "音量键翻页") }
    fun gunDongClick(v: View) { toast(PageActions.togglePref(this, "gunDong", "自动滚屏")) }
    fun shangXiaClick(v: View) { toast(PageActions.togglePref(this, "shangXia", "上下滚动")) }
    fun shuPingClick(v: View) { toast(PageActions.toggleOrientation(this)) }
    fun yeJianClick(v: View) { toast(PageActions.togglePref(this, "yeJian", "夜间模式")) }
    fun beiJingClick(v: View) { PageActions.open(this, ActivityBeiJing::class.java) }
    fun huanYuanClick(v: View) { BookActions.restoreReaderLook(this) }
    fun dingBuClick(v: View) { PageActions.scrollTop(this) }
    fun daoRuClick(v: View) { PageActions.open(this, ActivityDaoRuFile::class.java) }
    /**
     * Import runs only when the shared file manager state belongs to this exact activity instance
     * (identity check) and has an import action. A state left by another activity, or a missing
     * action, shows the hint toast instead.
     */
    fun piLiangDaoRuClick(v: View) {   //文件管理页有勾选导入时执行；否则提示
        val st = FileManagerContent.pageState
        if (st != null && st.activity === this && st.importSelected != null) st.importSelected!!.invoke() else toast("批量导入：进「文件管理」页勾选文件再导入")
    }
    /**
     * This uses the same instance check as batch import. When the file manager state belongs to
     * another activity or is null, this page deletes local music instead.
     */
    private fun deleteSelectedFiles(v: View) {   //本页为文件管理页时删勾选文件；否则删本地音乐
        val st = FileManagerContent.pageState
        if (st != null && st.activity === this) FileManagerContent.delete(this)
        else PageActions.deleteLocalMusic(this)
    }
    /**
     * The upload handler runs exportBackup.
     */
    fun uploadClick(v: View) { PageActions.exportBackup(this) }
    fun xinJianClick(v: View) { PageActions.createMusicFolder(this) }
    fun downloadClick(v: View) { BookActions.download(this) }
    fun xiaZaiClick(v: View) { BookActions.download(this) }
    /**
     * Mirrors xuanJiClick: it uses the batch hook when one is set, otherwise opens the album
     * download page for the current book.
     */
    fun piLiangXiaZaiClick(v: View) {
        val onBatch = DownloadHooks.batch
        if (onBatch != null) onBatch() else PageActions.openBook(this, ActivityZhuanJiXiaZai::class.java)
    }
    fun piLiangClick(v: View) { PageActions.open(this, ActivityXiaZaiGuanLi::class.java) }
    fun lieBiaoClick(v: View) { PageActions.open(this, ActivityXiaZaiLieBiao::class.java) }
    fun huanCunClick(v: View) { PageActions.open(this, ActivityHuanCunGuanLi::class.java) }
    fun kanShuHuanCunClick(v: View) { PageActions.open(this, ActivityHuanCunGuanLi::class.java) }
    /**
     * huanCunQingLiClick and qingLiClick both clear all caches, while the three handlers below
     * each clear one named cache directory.
     */
    fun huanCunQingLiClick(v: View) { PageActions.clearAllCache(this) }
    fun tuPianHuanCunClick(v: View) { PageActions.clearCache(this, "image_cache", "图片缓存") }   // Coil 的磁盘缓存目录
    /**
     * Clears the "tts" cache and labels it in messages as 朗读缓存.
     */
    fun zaiZianHuanCunClick(v: View) { PageActions.clearCache(this, "tts", "朗读缓存") }
    /**
     * Clears the "import" cache and labels it in messages as 文件缓存.
     */
    fun wenJianHuanCunClick(v: View) { PageActions.clearCache(this, "import", "文件缓存") }
    fun qingLiClick(v: View) { PageActions.clearAllCache(this) }
    fun yiDongClick(v: View) { PageActions.moveMusic(this) }
    fun chongMingMingClick(v: View) { PageActions.renameMusic(this) }
    /**
     * shanChuClick and deleteClick share the same file-or-music deletion path.
     */
    fun shanChuClick(v: View) { deleteSelectedFiles(v) }
    fun deleteClick(v: View) { deleteSelectedFiles(v) }
    fun xiaZaiDeleteClick(v: View) { BookActions.deleteDownloads(this) }
    fun piLiangShanChuClick(v: View) { PageActions.open(this, ActivityJiLuDelete::class.java) }
    /**
     * toggleAllChecks returns the message that is toasted.
     */
    fun quanXuanClick(v: View) { toast(PageActions.toggleAllChecks(this)) }
    fun paiXuClick(v: View) { PageActions.cycleSort(this) }
    fun fuZhiClick(v: View) { PageActions.copyText(this) }
    /**
     * baoCunClick and saveClick both go through PageActions.confirm, like the confirm buttons
     * above.
     */
    fun baoCunClick(v: View) { PageActions.confirm(this) }
    fun saveClick(v: View) { PageActions.confirm(this) }
    fun wangPanClick(v: View) { PageActions.open(this, ActivityWangPan::class.java) }
    fun tianJiaClick(v: View) { PageActions.open(this, ActivityDaoRuFile::class.java) }
    fun dianNaoClick(v: View) { PageActions.open(this, ActivityGongJu3Wp123::class.java) }
    fun gengDuoClick(v: View) { PageActions.open(this, ActivityGongJu::class.java) }
    fun yinYueClick(v: View) { PageActions.open(this, ActivityYinYueBenDi::class.java) }
    fun jianCeClick(v: View) { PageActions.selfCheck(this) }
    fun saoMaClick(v: View) { PageActions.open(this, ActivitySaoMa::class.java) }
    fun saoMiaoQuanPanClick(v: View) { PageActions.open(this, ActivitySaoMa::class.java) }
    fun saoMiaoKuaiSuClick(v: View) { PageActions.open(this, ActivitySaoMa::class.java) }
    /**
     * Starts the image pick whose result comes back through the ScanActions.REQ_PICK_IMAGE branch
     * of onActivityResult.
     */
    fun xiangCeClick(v: View) { ScanActions.pickImage(this) }
    fun clickFlash(v: View) { toast(PageActions.togglePref(this, "shanGuangDeng", "闪光灯")) }
    fun shengChengClick(v: View) { PageActions.open(this, ActivitySaoMaErWei::class.java) }
    fun fenXiangClick(v: View) { PageActions.share(this) }
    fun chongXinFenZhangClick(v: View) { PageActions.share(this) }
    fun jingHuaClick(v: View) { PageActions.open(this, ActivityJingHua::class.java) }
    fun jingHuaGuanLiClick(v: View) { PageActions.open(this, ActivityJingHuaGuanLi::class.java) }
    fun renGongClick(v: View) { PageActions.open(this, ActivityKeFu::class.java) }
    fun yiJianLoginClick(v: View) { PageActions.open(this, ActivityDengLu::class.java) }
    fun mobileLoginClick(v: View) { PageActions.open(this, ActivityDengLu::class.java) }
    fun wxLoginClick(v: View) { PageActions.open(this, ActivityDengLu::class.java) }
    fun zhuCeClick(v: View) { PageActions.open(this, ActivityDengLu::class.java) }
    fun zhuXiaoClick(v: View) { PageActions.logout(this) }
    fun xiuGaiClick(v: View) { PageActions.open(this, ActivityZhangHaoGuanLi::class.java) }
    fun xiuTanClick(v: View) { PageActions.open(this, ActivityZhangHaoGuanLi::class.java) }
    fun zhuanLingPaiClick(v: View) { PageActions.open(this, ActivityLingPai::class.java) }
    fun gouMaiClick(v: View) { PageActions.open(this, ActivityLingZanZhu::class.java) }
    fun zanZhuClick(v: View) { PageActions.open(this, ActivityLingZanZhu::class.java) }
    fun lingQuClick(v: View) { PageActions.open(this, ActivityYaoQingMa::class.java) }
    fun huoQuClick(v: View) { PageActions.open(this, ActivityYaoQingMa::class.java) }
    /**
     * Off-site search uses the same Bing prefix as biYingClick; only the label in the toast
     * differs.
     */
    fun zhanWaiClick(v: View) { openEngine("https://cn.bing.com/search?q=", "站外搜索") }
    fun baiDuClick(v: View) { openEngine("https://www.baidu.com/s?wd=", "百度") }
    fun biYingClick(v: View) { openEngine("https://cn.bing.com/search?q=", "必应") }
    fun yandexClick(v: View) { openEngine("https://yandex.com/search/?text=", "Yandex") }
    fun kuaKeClick(v: View) { openEngine("https://quark.sm.cn/s?q=", "夸克") }
    fun souGouClick(v: View) { openEngine("https://www.sogou.com/web?query=", "搜狗") }
    fun daKaiClick(v: View) { PageActions.open(this, ActivityWangPanWangYe::class.java) }
    /**
     * The four window handlers each open a different browser page.
     */
    fun chuanKou1Click(v: View) { PageActions.open(this, ActivityLiuLanX5::class.java) }
    fun chuanKou2Click(v: View) { PageActions.open(this, ActivityLiuLanX5Single::class.java) }
    fun chuanKou3Click(v: View) { PageActions.open(this, ActivityLiuLanX5KanShu::class.java) }
    fun chuanKou4Click(v: View) { PageActions.open(this, ActivityLiuLanX5Game::class.java) }
    fun appXaiZaiBenClick(v: View) { PageActions.open(this, ActivityAppXiaZai::class.java) }
    fun appXaiZaiClick1(v: View) { PageActions.open(this, ActivityAppXiaZai::class.java) }
    fun appXaiZaiClick2(v: View) { PageActions.open(this, ActivityAppXiaZai::class.java) }
    fun appXaiZaiClick3(v: View) { PageActions.open(this, ActivityAppXiaZai::class.java) }
    fun appCeShiClick(v: View) { PageActions.open(this, ActivityBetaActiveAlert::class.java) }
    fun xinXiLiuZhongClick(v: View) { PageActions.open(this, ActivitySouSuoWb::class.java) }
    /**
     * click1, click2 and click3 only show a toast.
     */
    fun click1(v: View) { toast("操作 1：已记到日志（原版为隐藏入口）") }
    fun click2(v: View) { toast("操作 2：已记到日志（原版为隐藏入口）") }
    fun click3(v: View) { toast("操作 3：已记到日志（原版为隐藏入口）") }
    /**
     * Each of these togglePref handlers toasts the returned message; xfcClick uses systemToggle
     * and shows none.
     */
    fun erTongSuoClick(v: View) { toast(PageActions.togglePref(this, "erTongSuo", "儿童锁")) }
    fun houTaiClick(v: View) { toast(PageActions.togglePref(this, "houTaiYunXing", "后台运行")) }
    fun xfcClick(v: View) { PageActions.systemToggle(this, "xuanFuChuang", "悬浮窗") }
    fun ziDongClick(v: View) { toast(PageActions.togglePref(this, "ziDong", "自动同步")) }

    /**
     * The companion state is static, so it is shared by every page in the process, and a hook set
     * by one page is seen by all of them.
     */
    companion object {
        /** 宿主接管点击（null=本模块处理）：返回 true 表示已消化 */
        @Volatile
        var clickOverride: ((String) -> Boolean)? = null

        /** 远端阅读页接管上/下一章（参数 -1/+1；null=按本地章节翻） */
        @Volatile private var chapterOverride: ((Int) -> Unit)? = null
        /**
         * Passing null sends the chapter buttons back to local stepping. The field is private, so
         * this setter is the only way to change it from outside.
         */
        fun setChapterOverride(f: ((Int) -> Unit)?) { chapterOverride = f }

        /** 全量点击名 */
        val HANDLERS = listOf(
            "anZhuangJiaoChengClick","appCeShiClick","appXaiZaiBenClick","appXaiZaiClick1","appXaiZaiClick2","appXaiZaiClick3","baiDuClick","baiMingDanClick","baoCunClick","beiJingClick","biYingClick",
            "boFangClick","boFangJinDuClick","boShangClick","boXiaClick","boXiaDialogClick","chaJianClick","chaXunClick","changLiangClick","chongMingMingClick","chongXinFenZhangClick","chongZhiClick",
            "chuanKou1Click","chuanKou2Click","chuanKou3Click","chuanKou4Click","click1","click2","click3","clickFlash","configClick","daKaiClick","daoRuClick","deleteClick","diBuFanYeClick",
            "dianNaoClick","dingBuClick","dingShiClick","downloadClick","downloadOnClick","erTongSuoClick","fanHuiId","fenXiangClick","fuZhiClick","genSuiClick","gengDuoClick","gengXinClick",
            "gengXinRiZhiClick","gouMaiClick","guanBiClick","guanBiSouSuoClick","gunDongClick","houTaiClick","houTuiClick","huanCunClick","huanCunQingLiClick","huanYuanClick","huoQuClick",
            "jia15Click","jiaSuClick","jian15Click","jianCeClick","jianJieClick","jianSuClick","jiaoChengClick","jingHuaClick","jingHuaGuanLiClick","kanShiPinClick","kanShuClick","kanShuHuanCunClick",
            "kanShuSouSuoOnClick","kuaKeClick","lanYaXiaClick","lanYaZanTingClick","lanYaZanTingZqClick","langDuYinQingClick","liXianJiaoChengClick","liXianTTSClick","lianXiKeFuClick",
            "lieBiaoClick","lingQuClick","mobileLoginClick","paiXuClick","piLiangClick","piLiangDaoRuClick","piLiangShanChuClick","piLiangXiaZaiClick","qiTaClick","qianJinClick","qingLiClick",
            "quXiaoClick","quanXuanClick","queDingOnClick","queRenClick","renGongClick","riZhiClick","saoMaClick","saoMiaoKuaiSuClick","saoMiaoQuanPanClick","saveClick","shanChuClick",
            "shangXiaClick","shangYiCengClick","sheZhiClick","shengChengClick","shiYongJiaoChengClick","shouCangClick","shouDongClick","shuPingClick","shuaXinClick","shuanXinClick","souGouClick",
            "souSuoClick","souTuShuClick","tianJiaClick","tingShuClick","tingShuSouSuoOnClick","tongShiTingClick","tongShiTingZqClick","tongZhiClick","tuPianHuanCunClick","tuiChuZiDongClick",
            "uploadClick","volumeFanYeClick","wanChengClick","wangPanClick","wenGaoClick","wenJianHuanCunClick","wxLoginClick","xfcBfqClick","xfcClick","xiaZaiClick","xiaZaiDeleteClick","xiangCeClick",
            "xinJianClick","xinXiLiuZhongClick","xiuGaiClick","xiuTanClick","xuanJiClick","xuanZhuanBoClick","xuanZhuanClick123","xuanZhuanKanClick","yandexClick","yeJianClick","yeJianZanTingClick",
            "yiDongClick","yiJianLoginClick","yinCangClick","yinYueClick","youBianFanYeClick","yueDuMoShiClick","zaiZianHuanCunClick","zanZhuClick","zhanWaiClick","zhuCeClick","zhuXiaoClick",
            "zhuanLingPaiClick","zhuiGengClick","zhuiGengKanClick","zhuiGengTingClick","ziDongClick","ziDongDingShiClick","ziDongYueDuClick","zuiJinBoFangClick","zuoBianFanYeClick")
    }
}
