/*
 * Robolectric tests that drive the app's start pages and check what they show and which pages they
 * open. Each test builds an activity, clicks views or Compose semantics actions, and reads back
 * the intents it started through started(). started() empties Robolectric's record of started
 * intents, so a later call sees only newer starts. MainActivity tabs are found by fragment tag
 * through tab() and open(). Compose pages are read through nodes(), which finds the Compose root
 * in the view tree and lists its merged semantics nodes. AnnounceDialog.suppressed is static, so
 * the test that sets it resets it in a finally block.
 */
package cn.ms.pages.replica

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import cn.ms.pages.replica.pages.ActivityAiBoFang
import cn.ms.pages.replica.pages.ActivityKeFu
import cn.ms.pages.replica.pages.ActivityMain
import cn.ms.pages.replica.pages.ActivitySaoMa
import cn.ms.pages.replica.pages.ActivitySouSuo
import cn.ms.pages.replica.pages.ActivitySouSuoWb
import cn.ms.pages.replica.pages.ActivityYinYueTuiJian
import cn.ms.pages.replica.pages.ActivityZhuanJi
import cn.ms.pages.replica.pages.DebugLauncher
import cn.ms.pages.replica.pages.FrameZhangHao
import cn.ms.pages.replica.ui.AnnounceDialog
import cn.ms.pages.replica.ui.Features
import cn.ms.pages.replica.ui.HomeShellActivity
import cn.ms.pages.replica.ui.adapter.XiaoGongJuItem
import cn.ms.pages.replica.ui.launchFeature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * RobolectricTestRunner runs Android framework code on the JVM, so activities are built and
 * clicked without a device, and toasts and started intents are read back from shadows.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * Pops every intent the activity has started since the last call, so calling it also clears
     * the record. The tests reverse the result to compare it with the order the pages were opened.
     * They also call it once with the result unused, to drop earlier starts before a click.
     */
    private fun started(a: Activity): List<Intent> = generateSequence { shadowOf(a).nextStartedActivity }.toList()
    /**
     * Null for an intent that has no explicit component.
     */
    private fun Intent.cls() = component?.className

    /**
     * Each tab is a fragment looked up by its tag: shouye, tuijian, jilu or zhanghao in these
     * tests.
     */
    private fun MainActivity.tab(tag: String) = supportFragmentManager.findFragmentByTag(tag)
    /**
     * Clicks a bottom-bar button and returns the tab fragment's view. The view may not exist right
     * after the click, so it waits for it.
     */
    private fun MainActivity.open(button: Int, tag: String): View {
        findViewById<View>(button).performClick()
        return waitFor { tab(tag)?.view }
    }

    @Test
    fun appStartsOnHomeAndEachTabShowsItsContentAndKeepsItsState() {
        val a = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup().get()
        val home = a.tab("shouye")!!.requireView()
        // The site grid fills in later, so this waits until the adapter exists and has at least
        // one item.
        val sites = waitFor { home.findViewById<GridView>(R.id.tuiJianQuYuId).adapter?.takeIf { it.count > 0 } }
        assertEquals(12, sites.count)
        assertEquals("音乐推荐", (sites.getItem(0) as XiaoGongJuItem).name)
        assertEquals(View.GONE, home.findViewById<View>(R.id.hongBaoId).visibility)
        home.findViewById<View>(R.id.souSuoId).performClick()
        home.findViewById<View>(R.id.saoMiaoId).performClick()
        // Clicking the grid's first child, 音乐推荐 as checked above, must start the music
        // recommendation page. The three clicks give three starts, compared oldest first.
        waitFor { home.findViewById<GridView>(R.id.tuiJianQuYuId).getChildAt(0) }.performClick()
        assertEquals(listOf(ActivitySouSuo::class.java.name, ActivitySaoMa::class.java.name, ActivityYinYueTuiJian::class.java.name),
            started(a).map { it.cls() }.reversed())

        val rec = a.open(R.id.tuiJianButId, "tuijian")
        val pager = waitFor { rec.findViewById<ViewPager>(R.id.viewrpager).takeIf { it.adapter != null } }
        // There is one pager page per first-level chip. More than one chip is needed so that page
        // 1 exists for the switch below.
        val chips = rec.findViewById<RecyclerView>(R.id.leiMuYiId).adapter!!.itemCount
        assertTrue(chips > 1)
        assertEquals(chips, pager.adapter!!.count)
        assertEquals(3, rec.findViewById<RecyclerView>(R.id.leiMuErId).adapter!!.itemCount)
        waitFor { shownTexts(pager).takeIf { it.isNotEmpty() } }   // the first category's books
        // Left on page 1 so that coming back to this tab can show the pager kept its page.
        pager.currentItem = 1

        val jiLu = a.open(R.id.jiLuButId, "jilu")
        // The history label gets its 历史（ prefix only once the record tab's data has loaded.
        waitFor { jiLu.findViewById<TextView>(R.id.liShiTextId).text.takeIf { it.startsWith("历史（") } }
        assertEquals(6, jiLu.findViewById<RecyclerView>(R.id.xiaoFenLeiId).adapter!!.itemCount)

        val me = a.open(R.id.zhanghHaoButId, "zhanghao")
        assertEquals("账号：未登录", me.findViewById<TextView>(R.id.zhangHaoId).text.toString())
        assertEquals(View.GONE, me.findViewById<View>(R.id.ceShiId).visibility)
        me.findViewById<View>(R.id.sheZhiId).performClick()
        assertEquals("软件设置（复刻占位）", ShadowToast.getTextOfLatestToast())

        // back to 推荐: the same fragment, still on the page it was left on; only it is shown
        assertSame(rec, a.open(R.id.tuiJianButId, "tuijian"))
        // The pager object found before leaving the tab is still the live one, and still on the
        // page it was set to.
        assertEquals(1, pager.currentItem)
        // Four fragments, one per tab: switching hides and shows tabs rather than adding new ones,
        // so only the recommend tab's view is visible.
        assertEquals(4, a.supportFragmentManager.fragments.size)
        assertEquals(listOf(rec), a.supportFragmentManager.fragments.filter { it.isVisible }.map { it.view })
    }

    @Test
    fun keywordStartOpensSearchWithIt_blankKeywordOpensNothing() {
        val main = Robolectric.buildActivity(MainActivity::class.java, launcherIntent().putExtra("keyword", "凡人")).setup()
        // A keyword extra on the launch intent makes the main page start the search page at once.
        // The started intent carries the keyword, which the search page puts in its text field.
        val search = started(main.get()).single()
        assertEquals(ActivitySouSuo::class.java.name, search.cls())
        val s = Robolectric.buildActivity(ActivitySouSuo::class.java, search).setup().get()
        waitFor { s.findViewById<EditText>(R.id.editTextId)?.text?.toString()?.takeIf { it == "凡人" } }
        // A recreate (a rotation) keeps the Intent, but the search page is not opened again.
        main.recreate()
        // started() emptied the record above, so an empty list here means the recreated activity
        // started nothing, even though its intent still holds the keyword.
        assertEquals(emptyList<Intent>(), started(main.get()))

        // A keyword of only spaces counts as no keyword.
        val b = Robolectric.buildActivity(MainActivity::class.java, launcherIntent().putExtra("keyword", "  ")).setup().get()
        assertEquals(emptyList<Intent>(), started(b))
    }

    @Test
    fun activityMainSwitchesFramesInFragmentIdAndItsDiscOpensThePlayer() {
        val dl = Robolectric.buildActivity(DebugLauncher::class.java,
            Intent(app(), DebugLauncher::class.java).putExtra(DebugLauncher.EXTRA_PAGE, "ActivityMain")).setup().get()
        // DebugLauncher turns the page name in EXTRA_PAGE into exactly one started intent for that
        // class.
        val intent = started(dl).single()
        assertEquals(ActivityMain::class.java.name, intent.cls())
        val a = Robolectric.buildActivity(ActivityMain::class.java, intent).setup().get()
        val frame = a.findViewById<ViewGroup>(R.id.fragmentId)
        waitFor { frame.findViewById<GridView>(R.id.tuiJianQuYuId)?.adapter?.takeIf { it.count == 12 } }

        a.findViewById<View>(R.id.jiLuButId).performClick()
        waitFor { frame.findViewById<TextView>(R.id.liShiTextId)?.text?.takeIf { it.startsWith("历史（") } }
        // Unlike MainActivity's tabs, frames here replace each other in R.id.fragmentId: the home
        // grid is gone once the record frame shows.
        assertNull(frame.findViewById<View>(R.id.tuiJianQuYuId))

        // the most recent book as a disc: the text card goes, the disc stays and opens the player
        waitFor { a.findViewById<View>(R.id.xuanZhuanKanId).takeIf { it.visibility == View.GONE } }
        val disc = a.findViewById<ImageView>(R.id.xuanZhuanBoId)
        assertEquals(View.VISIBLE, disc.visibility)
        assertTrue(disc.clipToOutline)
        // Drops the intents started so far, so the check below sees only the one the disc click
        // starts.
        started(a)
        disc.performClick()
        assertEquals(listOf(ActivityAiBoFang::class.java.name), started(a).map { it.cls() })
    }

    @Test
    fun debugLauncherOpensAPageByNameWithBookId() {
        val c = Robolectric.buildActivity(DebugLauncher::class.java, Intent(app(), DebugLauncher::class.java)
            .putExtra(DebugLauncher.EXTRA_PAGE, "ActivityZhuanJi").putExtra(DebugLauncher.EXTRA_BOOK_ID, 5L)
            .putExtra(DebugLauncher.EXTRA_NO_ANNOUNCE, true)).setup()
        try {
            val next = started(c.get()).single()
            assertEquals(ActivityZhuanJi::class.java.name, next.cls())
            // getLongExtra falls back to 0, so reading 5 proves the launcher forwarded the book id
            // under the key bookId.
            assertEquals(5L, next.getLongExtra("bookId", 0))
            // The no-announce extra sets a static flag on AnnounceDialog. The finally block clears
            // it so that later tests in the same process start with it false.
            assertTrue(AnnounceDialog.suppressed)
            // The launcher finishes itself after starting the page.
            assertTrue(c.get().isFinishing)
        } finally {
            AnnounceDialog.suppressed = false
        }
    }

    @Test
    fun debugLauncherWithAnUnknownNameOrNoNameOpensNothingAndSaysWhy() {
        val unknown = Robolectric.buildActivity(DebugLauncher::class.java,
            Intent(app(), DebugLauncher::class.java).putExtra(DebugLauncher.EXTRA_PAGE, "activityMain")).setup().get()
        // Page names are matched exactly: activityMain, with a lowercase a, is unknown, and the
        // toast repeats the name given.
        assertEquals("未知页面: activityMain", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Intent>(), started(unknown))
        assertTrue(unknown.isFinishing)

        val none = Robolectric.buildActivity(DebugLauncher::class.java, Intent(app(), DebugLauncher::class.java)).setup().get()
        // With no page name, the toast gives the number of pages the launcher knows (77 here) and
        // how to pass one.
        assertEquals("共 77 个页面，用 --es page <类名> 打开", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Intent>(), started(none))
        assertTrue(none.isFinishing)
    }

    /**
     * Finds the Compose root by a depth-first walk from the window's decor view and returns all
     * its semantics nodes with merging on, so a clickable row reports its children's texts. It
     * fails with a null error when the page has no Compose root.
     */
    private fun nodes(a: Activity): List<SemanticsNode> {
        fun root(v: View): RootForTest? = v as? RootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        return root(a.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }
    /**
     * A node's Text entries, or an empty list when it has none.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    /**
     * The first node that carries text t; throws when no node has it.
     */
    private fun List<SemanticsNode>.withText(t: String) = first { t in it.texts() }

    @Test
    fun homeShellHostListsTheFeaturesAndATapOpensTheFeaturesPage() {
        val a = Robolectric.buildActivity(HomeShellActivity::class.java).setup().get()
        settle(300)
        val texts = nodes(a).flatMap { it.texts() }
        // 小部件 is absent from this first list and present after the 推荐 tab is tapped, so each tab
        // lists only its own features.
        assertTrue(texts.containsAll(listOf("此应用内所有功能", "搜索", "搜书名 / 主播（含扫码）", "红包", "首页", "推荐", "记录", "账号")))
        assertFalse("小部件" in texts)

        // Taps by invoking the node's OnClick semantics action directly, rather than through a
        // touch event.
        nodes(a).withText("搜书名 / 主播（含扫码）").config[SemanticsActions.OnClick].action!!.invoke()
        assertEquals(listOf(ActivitySouSuo::class.java.name), started(a).map { it.cls() })

        nodes(a).withText("推荐").config[SemanticsActions.OnClick].action!!.invoke()
        settle(300)
        assertTrue("小部件" in nodes(a).flatMap { it.texts() })
    }

    @Test
    fun aFeatureOpensThePageItsOriginNamesElseTheRouteOfItsViewElseItsTabPage() {
        val a = Robolectric.buildActivity(HomeShellActivity::class.java).setup().get()
        a.launchFeature(Features.account.first { it.title == "联系客服" })   // "ActivityKeFu"
        a.launchFeature(Features.recommend.first { it.title == "听书推荐" })  // biaoTiId in frame_tui_jian
        a.launchFeature(Features.account.first { it.title == "教程" })       // "17 宫格"
        // The three cases take each fallback in turn: a page class named by the origin, the page a
        // view's route leads to, and the feature's tab page. The list is reversed to match launch
        // order.
        assertEquals(listOf(ActivityKeFu::class.java.name, ActivitySouSuoWb::class.java.name, FrameZhangHao::class.java.name),
            started(a).map { it.cls() }.reversed())
    }
}
