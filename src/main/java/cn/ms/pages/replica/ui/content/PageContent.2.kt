package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.LinearInterpolator
import android.widget.GridView
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import cn.ms.pages.replica.R
import cn.ms.pages.replica.ReplicaApp
import cn.ms.pages.replica.activity.NavMap
import cn.ms.pages.replica.data.ServiceLocator
import cn.ms.pages.replica.data.db.BookEntity
import cn.ms.pages.replica.pages.ActivityAiBoFang
import cn.ms.pages.replica.ui.AnnounceDialog
import cn.ms.pages.replica.ui.adapter.Covers
import cn.ms.pages.replica.ui.adapter.XiaoGongJuAdapter
import cn.ms.pages.replica.ui.adapter.XiaoGongJuItem
import android.animation.ObjectAnimator

/**
 * 统一页面内容绑定：每个 layout 一个加载+绑定器，供 Activity 与 Fragment 共用。
 * 数据在后台线程加载，不阻塞 UI。
 */
object PageContent {

    /** Activity 直接干；Fragment 用 Activity 干但以其 context 读数据。 */
    fun install(activity: Activity, layoutId: Int) {
        val root = activity.findViewById<View>(android.R.id.content) ?: return
        bind(activity, activity, root, layoutId)
    }

    fun installIn(fragment: Fragment, root: View, layoutId: Int) {
        val ctx = fragment.context ?: return
        val activity = fragment.activity ?: return
        NavMap.bindAll(activity, layoutId, root)
        bind(ctx, activity, root, layoutId)
    }

    /** 把任意 frame layout（应用内容区）挂进宿主的 container。 */
    fun installInto(activity: Activity, container: ViewGroup, layoutId: Int) {
        container.removeAllViews()
        // attachToRoot is false, so the container's layout params apply without attaching yet. The
        // explicit addView attaches it.
        val inflated = LayoutInflater.from(activity).inflate(layoutId, container, false)
        container.addView(inflated)
        NavMap.bindAll(activity, layoutId, inflated)
        bind(activity, activity, inflated, layoutId)
    }

    /**
     * load runs on a worker thread and apply on the UI thread. Whatever load returns is handed to
     * apply, which casts it back to its own payload type.
     */
    private class Binder(val load: (Context) -> Any, val apply: (Activity, View, Any) -> Unit)

    private val BINDERS: Map<Int, Binder> = mapOf(
        R.layout.act_main to Binder(::loadMain, ::applyMain),
        R.layout.frame_shou_ye to Binder(::loadHome, ::applyHome),
        R.layout.frame_ji_lu to Binder(::loadZhangHao, ::applyZhangHao),
        R.layout.frame_zhang_hao to Binder(::loadZhangHao, ::applyZhangHao),
    )

    private val HOME_SITES: List<SiteEntry>

    private fun bind(context: Context, activity: Activity, root: View, layoutId: Int) {
        /**
         * A layout with no binder, such as frame_tui_jian, is shown as inflated with no data
         * bound.
         */
        val binder = BINDERS[layoutId] ?: return
        Thread {
            // A failure while waiting for the seed data is ignored and the load still runs.
            runCatching { ReplicaApp.awaitSeed() }      // 等种子数据就绪
            // If the load fails or returns null, apply is skipped and the views keep their layout
            // defaults.
            val payload = runCatching { binder.load(context) }
                .onFailure { Log.w("PageContent", "load failed: $layoutId", it) }.getOrNull() ?: return@Thread
            activity.runOnUiThread {
                // The load ran on a background thread, so the activity may have closed meanwhile.
                // Its views are left untouched then.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                runCatching { binder.apply(activity, root, payload) }
                    .onFailure { Log.w("PageContent", "apply failed: $layoutId", it) }
            }
        }.start()
    }

    private fun loadMain(context: Context): Any = Unit

    /** 主壳：按所选底栏把对应栏目内容切进 fragmentId，并显示最近收听的转盘封面。 */
    private fun applyMain(activity: Activity, root: View, data: Any) {
        val container = root.findViewById<ViewGroup>(R.id.fragmentId) ?: return
        val tabs = intArrayOf(
            R.layout.frame_shou_ye, R.layout.frame_tui_jian,
            R.layout.frame_ji_lu, R.layout.frame_zhang_hao
        )
        var current = 0
        fun openTab(i: Int) {
            // The childCount check lets the first openTab(0) run even though current already
            // starts at 0. Re-tapping the open tab does nothing, because installInto would clear
            // the tab and load its data again.
            if (i == current && container.childCount > 0) return
            current = i; installInto(activity, container, tabs[i])
        }
        openTab(0)   // 首屏：首页

        root.findViewById<RadioGroup>(R.id.tabs_rg)?.setOnCheckedChangeListener { _, checkedId ->
            android.util.Log.d("MainTabs", "checked=$checkedId shouYe=${R.id.shouYeButId} tuiJian=${R.id.tuiJianButId} jiLu=${R.id.jiLuButId} zhang=${R.id.zhanghHaoButId}")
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
            val recent: BookEntity? = runCatching {
                ServiceLocator.histories(activity).recentSync(1).firstOrNull()?.book
            }.getOrNull()
            activity.runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                val bo = root.findViewById<ImageView>(R.id.xuanZhuanBoId)
                if (recent == null) {
                    // With no listening history, the whole disc is hidden.
                    bo?.visibility = View.GONE
                } else if (bo != null) {
                    circle(bo)
                    bo.scaleType = ImageView.ScaleType.CENTER_CROP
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

    private fun circle(iv: ImageView) {
        iv.clipToOutline = true
        iv.outlineProvider = object : ViewOutlineProvider() {
            // The oval reads the view's size each time the outline is queried, so it follows later
            // size changes.
            override fun getOutline(v: View, outline: Outline) { outline.setOval(0, 0, v.width, v.height) }
        }
    }

    /** 圆形彩底占位：按名字取色 + 居中首字，尺寸取控件宽（无则 180），供无封面时显示。 */
    private fun disc(iv: View, name: String): BitmapDrawable {
        // Before layout the width is 0, so a 180 px bitmap is used instead.
        val size = if (iv.width > 0) iv.width else 180
        val colors = intArrayOf(0xFF3E6B8A.toInt(), 0xFF7A5C9E.toInt(), 0xFF8A6B3E.toInt(), 0xFF3E8A6B.toInt(), 0xFF8A3E5C.toInt())
        // hashCode can be negative; masking off the sign bit keeps the index in 0..4 (e.g. hash -1
        // becomes 2147483647, and 2147483647 % 5 = 2). The same name always gets the same colour.
        val bg = colors[(name.hashCode() and 0x7fffffff) % colors.size]
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp).apply { drawColor(bg) }
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = size * 0.42f; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER
        }
        val fm = p.fontMetrics
        // Ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down to centre the glyph (e.g. ascent -60, descent 15 puts the baseline 22.5 px
        // below centre).
        canvas.drawText(name.take(1), size / 2f, size / 2f - (fm.ascent + fm.descent) / 2f, p)
        return BitmapDrawable(iv.resources, bmp)
    }

    /** 12s 匀速转一圈循环（封面慢转）。 */
    private fun spin(iv: ImageView) {
        ObjectAnimator.ofFloat(iv, "rotation", 0f, 360f).apply {
            // 12000 ms per 360° is 30° per second, repeating until the view is gone.
            duration = 12000L; repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator(); start()
        }
    }

    private fun loadHome(context: Context): HomePayload =
        HomePayload(HOME_SITES)

    /** 首页：显示一次公告、隐藏红包区块，站点按名字分 2 列展示。 */
    private fun applyHome(activity: Activity, root: View, data: Any) {
        // A payload of the wrong type throws here; bind catches and logs it.
        val p = data as HomePayload
        // Posting defers the dialog until after the current UI pass, once the views are attached.
        root.post { AnnounceDialog.showOnce(activity) }   // 显示一次公告
        // 隐藏红包雨区块。
        root.findViewById<View?>(R.id.hongBaoId)?.visibility = View.GONE
        root.findViewById<View?>(R.id.hongBaoGridId)?.visibility = View.GONE
        root.findViewById<View?>(R.id.hongBaoTextId)?.visibility = View.GONE

        // 首页活动区域：按站点名分 2 列。
        val items = p.sites.mapIndexed { i, s -> XiaoGongJuItem(i, s.name) }
        root.findViewById<GridView?>(R.id.tuiJianQuYuId)?.apply {
            numColumns = 2
            adapter = XiaoGongJuAdapter(activity, items, HomeSiteHandler(p, activity))
        }
    }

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
        // Ids missing from this layout are skipped by the null-safe call.
        for (id in hideIds) {
            root.findViewById<View?>(id)?.visibility = View.GONE
        }
    }

}
