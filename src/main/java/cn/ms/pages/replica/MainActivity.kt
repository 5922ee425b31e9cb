/*
 * Hosts four tab screens in one container and switches between them as the RadioGroup selection
 * changes. A checked button id is mapped through tagOf to a tag, and show hides every fragment the
 * manager holds, then either reveals the one already added under that tag or builds it from
 * factory. Once built, a tab's fragment is kept and only hidden, so it keeps its state across tab
 * switches. On first creation a non-blank "keyword" extra also opens the search screen, and the
 * four tab ids are registered with NavMap.
 */
package cn.ms.pages.replica

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import cn.ms.pages.replica.activity.NavMap
import cn.ms.pages.replica.pages.ActivityAiBoFang
import cn.ms.pages.replica.pages.ActivitySouSuo
import cn.ms.pages.replica.pages.ActivityYueDu
import cn.ms.pages.replica.ui.content.PageArgs
import cn.ms.pages.replica.ui.screens.JiLuFragment
import cn.ms.pages.replica.ui.screens.ShouYeFragment
import cn.ms.pages.replica.ui.screens.TuiJianFragment
import cn.ms.pages.replica.ui.screens.ZhangHaoFragment

/**
 * 主壳：fragmentId 是内容承载区，按 Tab 切换 4 个 Fragment（首页/推荐/记录/账号）。
 */
class MainActivity : AppCompatActivity() {

    private lateinit var tabs: RadioGroup
    /**
     * Holds the tag last passed to show, and starts as the home tag before any fragment exists.
     */
    private var current = TAG_HOME

    private val tagOf = mapOf(
        R.id.shouYeButId to TAG_HOME,
        R.id.tuiJianButId to TAG_REC,
        R.id.jiLuButId to TAG_RECORD,
        R.id.zhanghHaoButId to TAG_ME,
    )

    private val factory: Map<String, () -> Fragment> = mapOf(
        TAG_HOME to { ShouYeFragment() },
        TAG_REC to { TuiJianFragment() },
        TAG_RECORD to { JiLuFragment() },
        TAG_ME to { ZhangHaoFragment() },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        tabs = findViewById(R.id.tabs_rg)

        // 选中的 Tab 变化时切换到对应 Fragment
        tabs.setOnCheckedChangeListener { _, checkedId ->
            tagOf[checkedId]?.let { show(it) }
        }
        // Checking the home button fires the listener above, which routes to show as well.
        tabs.check(R.id.shouYeButId)
        show(TAG_HOME)

        // 外部唤起：携带 keyword 时直达搜索（重建时 Intent 还在，只在首次创建时打开）
        if (savedInstanceState == null) intent?.getStringExtra("keyword")?.takeIf { it.isNotBlank() }?.let {
            startActivity(PageArgs.toKeyword(Intent(this, ActivitySouSuo::class.java), it))
        }

        // 安装导航：登记 4 个 Tab（首页/推荐/记录/账号）
        NavMap.install(
            this,
            R.layout.activity_main,
            setOf(R.id.shouYeButId, R.id.tuiJianButId, R.id.jiLuButId, R.id.zhanghHaoButId),
        )
    }

    private fun show(tag: String) {
        val fm = supportFragmentManager
        // Returns early only when the tag is unchanged and its fragment is already attached, so
        // the first call with the initial home tag still builds the home fragment.
        if (tag == current && fm.findFragmentByTag(tag) != null) return
        val tx = fm.beginTransaction()
        // Hides every fragment first, so only the chosen tab stays visible after commit.
        fm.fragments.forEach { tx.hide(it) }
        val existing = fm.findFragmentByTag(tag)
        if (existing != null) tx.show(existing)
        else tx.add(R.id.fragmentId, factory.getValue(tag).invoke(), tag)
        tx.commit()
        current = tag
    }


    // 玄转按钮：进入阅读页/播放页
    fun xuanZhuanKanClick(v: View) = startActivity(Intent(this, ActivityYueDu::class.java))
    fun xuanZhuanBoClick(v: View) = startActivity(Intent(this, ActivityAiBoFang::class.java))

    companion object {
        private const val TAG_HOME = "shouye"
        private const val TAG_REC = "tuijian"
        private const val TAG_RECORD = "jilu"
        private const val TAG_ME = "zhanghao"
    }
}
