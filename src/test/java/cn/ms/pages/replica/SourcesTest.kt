/*
 * Robolectric tests exercise book sources and remote books against a local HTTP book site. Before
 * each test, the site starts from the stubs folder on a free port. It serves source.json, which
 * SourceStore imports. LegadoEngine searches through the stored sources, PageContent.openRemote
 * hands a hit to the book page, and RemoteBridge carries the pending book and chapter between
 * pages, so its static fields are cleared first. Most checks read a list row by collecting every
 * non-blank TextView in its adapter view. The last tests pin down the RuleEngine selector syntax
 * and the SourceStore import rules directly.
 */
package cn.ms.pages.replica

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import cn.ms.pages.replica.data.ServiceLocator
import cn.ms.pages.replica.feature.source.LegadoEngine
import cn.ms.pages.replica.feature.source.RemoteBridge
import cn.ms.pages.replica.feature.source.RemoteCache
import cn.ms.pages.replica.feature.source.RuleEngine
import cn.ms.pages.replica.feature.source.SourceStore
import cn.ms.pages.replica.pages.ActivityAi1KanShu
import cn.ms.pages.replica.pages.ActivityAiBoFang
import cn.ms.pages.replica.pages.ActivitySouSuo
import cn.ms.pages.replica.pages.ActivityXiaZaiGuanLi
import cn.ms.pages.replica.pages.ActivityZhuanJi
import cn.ms.pages.replica.pages.ActivityZhuanJiXiaZai
import cn.ms.pages.replica.pages.ActivityZiYuan
import cn.ms.pages.replica.ui.content.PageArgs
import cn.ms.pages.replica.ui.content.PageContent
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URL
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.jsoup.Jsoup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Book sources and remote books, against the local book site in stubs/ (BookSite). */
@RunWith(RobolectricTestRunner::class)
class SourcesTest {

    private lateinit var site: HttpServer
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Built from the bound address, because port 0 at start lets the system pick the port.
     */
    private val siteUrl get() = "http://127.0.0.1:${site.address.port}"
    /**
     * Fetched from the running site on each use; importFromUrl shows the source it defines has
     * siteUrl as its bookSourceUrl.
     */
    private val siteSource get() = URL("$siteUrl/source.json").readText()

    @Before fun startSite() {
        site = BookSite.start(0, Path.of("stubs"))
        // RemoteBridge keeps its state in fields that outlive a single test, so they are set back
        // to empty values.
        RemoteBridge.pending = null; RemoteBridge.chapter = null; RemoteBridge.chapterIndex = -1
    }

    /**
     * runCatching because readChapterThenAgainWithTheSiteStopped has already stopped the server.
     */
    @After fun stopSite() { runCatching { site.stop(0) } }

    // ---- helpers ----

    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        else -> emptyList()
    }

    /**
     * Builds each row fresh through getView and joins its texts with spaces. This reads every
     * adapter row, not only the children the ListView has laid out.
     */
    private fun rows(lv: ListView): List<String> =
        (0 until (lv.adapter?.count ?: 0)).map { texts(lv.adapter.getView(it, null, lv)).joinToString(" ") }

    /**
     * Passing a freshly built row view fires the list's OnItemClickListener for position i.
     */
    private fun tapRow(lv: ListView, i: Int) = lv.performItemClick(lv.adapter.getView(i, null, lv), i, i.toLong())

    /**
     * The cast expects the androidx AlertDialog; a platform dialog would throw ClassCastException.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun sourcesPage(): Pair<Activity, ListView> {
        val a = Robolectric.buildActivity(ActivityZiYuan::class.java).setup().get()
        // Returns the list only once an adapter is attached.
        return a to waitFor { a.findViewById<ListView>(R.id.dataListId).takeIf { it.adapter != null } }
    }

    private fun <A : Activity> next(from: Activity, cls: Class<A>): A {
        // Takes the next started intent, checks that it targets cls and builds that activity from
        // it.
        val intent = waitFor { shadowOf(from).nextStartedActivity }
        assertEquals(cls.name, intent.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Searches the site for 山居小记 and opens it as PageContent.openRemote does (book page shown). */
    private fun openShanJu(from: Activity): ActivityZhuanJi {
        SourceStore.importText(ctx, siteSource)
        // single() fails the test unless the search for 山居 gives exactly one hit.
        val hit = runBlocking { LegadoEngine.search(SourceStore.all(ctx)[0], "山居") }.single()
        PageContent.openRemote(from, hit)
        return next(from, ActivityZhuanJi::class.java)
    }

    // ---- the sources page ----

    @Test fun importFromClipboard() {
        val (_, lv) = sourcesPage()
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("书源", siteSource))
        tapRow(lv, 0)                                   // summary row: the import menu
        dialog().listView.performItemClick(null, 0, 0)  // 从剪贴板导入
        assertEquals("已导入 1 个书源", ShadowToast.getTextOfLatestToast())
        // Row 0 is the summary row, so the first source sits at index 1, with ● marking it
        // enabled.
        assertEquals("● 本地小书站", waitFor { rows(lv).getOrNull(1) })
    }

    @Test fun importFromUrl() {
        val (_, lv) = sourcesPage()
        tapRow(lv, 0)
        dialog().listView.performItemClick(null, 1, 1)  // 从订阅链接导入
        val d = dialog()
        // The URL goes into the first EditText found in the dialog's view tree.
        d.window!!.decorView.findEditText()!!.setText("$siteUrl/source.json")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("● 本地小书站", waitFor { rows(lv).getOrNull(1)?.takeIf { it.contains("本地小书站") } })
        // The imported source's bookSourceUrl is the site's base URL.
        assertEquals(siteUrl, SourceStore.all(ctx).single().bookSourceUrl)
    }

    /**
     * Depth-first search returning the first EditText, or null when the tree has none.
     */
    private fun View.findEditText(): EditText? = when (this) {
        is EditText -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findEditText() }
        else -> null
    }

    @Test fun importFromFile() {
        // An existing source makes the file import add to the store rather than fill an empty one.
        SourceStore.importText(ctx, """{"bookSourceUrl":"http://127.0.0.1:1","bookSourceName":"旧书源"}""")
        val controller = Robolectric.buildActivity(ActivityZiYuan::class.java).setup()
        val lv = waitFor { controller.get().findViewById<ListView>(R.id.dataListId).takeIf { it.adapter != null } }
        // Long-clicking a source row opens its menu; the neutral button leads to file import.
        lv.onItemLongClickListener.onItemLongClick(lv, null, 1, 1)
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()  // 从文件导入书源
        val pick = waitFor { shadowOf(controller.get()).nextStartedActivityForResult }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // The document picker must be started with request 4321. The answer returns a file URI
        // holding the site source.
        assertEquals(4321, pick.requestCode)
        val file = File(ctx.cacheDir, "sources.json").apply { writeText(siteSource) }
        shadowOf(controller.get()).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The list is looked up again until it has three rows: the summary row plus the two
        // sources, in import order.
        val lv2 = waitFor { controller.get().findViewById<ListView>(R.id.dataListId).takeIf { it.adapter?.count == 3 } }
        assertEquals(listOf("● 旧书源", "● 本地小书站"), rows(lv2).drop(1))
    }

    @Test fun toggleDeleteAndExportSources() {
        SourceStore.importText(ctx, siteSource)
        SourceStore.importText(ctx, """[{"bookSourceUrl":"http://127.0.0.1:1","bookSourceName":"旧书源"}]""")
        val (_, lv) = sourcesPage()
        // A plain tap toggles a source; ○ marks it disabled, and enabled() then leaves it out.
        tapRow(lv, 1)
        assertEquals("已停用「本地小书站」", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("○ 本地小书站", "● 旧书源"), rows(lv).drop(1))
        assertEquals(listOf("旧书源"), SourceStore.enabled(ctx).map { it.bookSourceName })
        lv.onItemLongClickListener.onItemLongClick(lv, null, 2, 2)
        dialog().listView.performItemClick(null, 1, 1)  // 删除「旧书源」
        assertEquals(listOf("○ 本地小书站"), rows(lv).drop(1))
        // Long-clicking row 1 opens the menu of the remaining source, where item 3 exports all
        // sources.
        lv.onItemLongClickListener.onItemLongClick(lv, null, 1, 1)
        dialog().listView.performItemClick(null, 3, 3)  // 导出全部书源到剪贴板
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val exported = cm.primaryClip!!.getItemAt(0).text.toString()
        assertEquals("已复制 1 个书源到剪贴板", ShadowToast.getTextOfLatestToast())
        SourceStore.save(ctx, emptyList())
        // Reimporting the export into an empty store must keep the disabled flag.
        assertEquals(1, SourceStore.importText(ctx, exported))
        assertFalse(SourceStore.all(ctx).single().enabled)
    }

    // ---- search, book page, reading, recents, download ----

    @Test fun searchListsHitsOfEnabledSources() {
        SourceStore.importText(ctx, siteSource)
        val a = Robolectric.buildActivity(ActivitySouSuo::class.java).setup().get()
        val lv = a.findViewById<ListView>(R.id.searchItemListId)
        // The adapter must exist before the search is run.
        waitFor { lv.adapter }
        a.findViewById<EditText>(R.id.editTextId).setText("林舟")
        a.findViewById<View>(R.id.souSuoId).performClick()
        // Searching the author 林舟 gives two rows, and the second pairs 小镇药铺 with that author.
        val hits = waitFor { rows(lv).takeIf { r -> r.any { "山居小记" in it } } }
        assertEquals(2, hits.size)
        assertTrue(hits[1].contains("小镇药铺") && hits[1].contains("林舟"))
        // Clearing the log means the wait below can only match the second search's LegadoSearch
        // line, which ends in -> 0 when nothing is found.
        ShadowLog.clear()
        a.findViewById<EditText>(R.id.editTextId).setText("没有这本书")
        a.findViewById<View>(R.id.souSuoId).performClick()
        waitFor { ShadowLog.getLogsForTag("LegadoSearch").firstOrNull { it.msg.endsWith("-> 0") } }
        // The empty search must also remove the earlier hits.
        assertTrue(rows(lv).none { "山居小记" in it || "小镇药铺" in it })
    }

    @Test fun openHitShowsBookInfoAndContents() {
        SourceStore.importText(ctx, siteSource)
        val a = Robolectric.buildActivity(ActivitySouSuo::class.java).setup().get()
        val lv = a.findViewById<ListView>(R.id.searchItemListId)
        waitFor { lv.adapter }
        a.findViewById<EditText>(R.id.editTextId).setText("星图")
        a.findViewById<View>(R.id.souSuoId).performClick()
        // Exactly one row must mention 星图测绘员 before it is opened.
        waitFor { rows(lv).singleOrNull()?.takeIf { "星图测绘员" in it } }
        lv.adapter.getView(0, null, lv).performClick()
        val book = next(a, ActivityZhuanJi::class.java)
        assertEquals("星图测绘员", waitFor { book.findViewById<TextView>(R.id.zhuanJiTitleId).text?.toString()?.takeIf { it == "星图测绘员" } })
        // The book page shows author and source, then the chapter count with the latest title,
        // then the contents list served by the site.
        assertEquals("作者：苏遥 · 来源：本地小书站", book.findViewById<TextView>(R.id.zhuanJiZhuBoId).text.toString())
        assertEquals("共 3 章 · 最新：第三章 回声", book.findViewById<TextView>(R.id.zhuanJiIsSerialId).text.toString())
        assertEquals(listOf("第一章 出港", "第二章 信标", "第三章 回声"), rows(book.findViewById(R.id.albumListId)))
    }

    @Test fun readChapterThenAgainWithTheSiteStopped() {
        val book = openShanJu(Robolectric.buildActivity(ActivitySouSuo::class.java).setup().get())
        val chapters = waitFor { book.findViewById<ListView>(R.id.albumListId).takeIf { it.adapter?.count == 3 } }
        // Row 2 is the third chapter.
        chapters.adapter.getView(2, null, chapters).performClick()
        val reader = next(book, ActivityAi1KanShu::class.java)
        val text = waitFor { reader.findViewById<TextView>(R.id.neiRongId).text?.toString()?.takeIf { "夜雨" in it } }
        assertEquals("第三章 夜雨\n\n夜里下了一场雨，屋顶有两处漏，我拿了脸盆和饭碗去接。\n雨声叮叮当当，倒像是有人在屋里弹琴。", text)

        // With the server stopped and the bridged chapter cleared, the second open can neither
        // fetch the text nor reuse RemoteBridge.chapter. The same text must come from what the
        // first read stored.
        site.stop(0)
        RemoteBridge.chapter = null
        chapters.adapter.getView(2, null, chapters).performClick()
        val again = next(book, ActivityAi1KanShu::class.java)
        assertEquals(text, waitFor { again.findViewById<TextView>(R.id.neiRongId).text?.toString()?.takeIf { "夜雨" in it } })
    }

    @Test fun afterARemoteChapterLocalBookPagesShowAndStepTheirOwnBook() {
        val book = openShanJu(Robolectric.buildActivity(ActivitySouSuo::class.java).setup().get())
        val chapters = waitFor { book.findViewById<ListView>(R.id.albumListId).takeIf { it.adapter?.count == 3 } }
        chapters.adapter.getView(0, null, chapters).performClick()
        val reader = next(book, ActivityAi1KanShu::class.java)
        waitFor { reader.findViewById<TextView>(R.id.neiRongId).text?.toString()?.takeIf { "第一章" in it } }

        // Book id 2 is a seeded local book; its title is read straight from the store.
        val local = ServiceLocator.books(ctx).findByIdSync(2L)!!.title
        // Though a remote book is still held in RemoteBridge, pages opened for id 2 must show the
        // local book.
        val album = open(ActivityZhuanJi::class.java, PageArgs.toBook(Intent(ctx, ActivityZhuanJi::class.java), 2L))
        waitFor { album.findViewById<ListView>(R.id.albumListId).adapter }
        assertEquals(local, album.findViewById<TextView>(R.id.zhuanJiTitleId).text.toString())
        val download = open(ActivityZhuanJiXiaZai::class.java, PageArgs.toBook(Intent(ctx, ActivityZhuanJiXiaZai::class.java), 2L))
        waitFor { download.findViewById<ListView>(R.id.albumListId).adapter }
        assertEquals(local, download.findViewById<TextView>(R.id.boSearchTitleId).text.toString())

        // The player at local chapter 3 must step to chapter 4 of the same book, id 2.
        val player = open(ActivityAiBoFang::class.java, PageArgs.toChapter(Intent(ctx, ActivityAiBoFang::class.java), 2L, 3))
        button(player, "下一章").performClick()
        val step = waitFor { shadowOf(player).nextStartedActivity }
        assertEquals(ActivityAiBoFang::class.java.name, step.component?.className)
        assertEquals(2L to 4, step.getLongExtra(PageArgs.EXTRA_BOOK_ID, 0L) to step.getIntExtra(PageArgs.EXTRA_CHAPTER_INDEX, -1))
    }

    @Test fun recentRemoteBooksListedOnTheSearchPage() {
        val book = openShanJu(Robolectric.buildActivity(ActivitySouSuo::class.java).setup().get())
        val chapters = waitFor { book.findViewById<ListView>(R.id.albumListId).takeIf { it.adapter?.count == 3 } }
        chapters.adapter.getView(1, null, chapters).performClick()
        next(book, ActivityAi1KanShu::class.java)
        // With pending cleared, the search page can list the book only from its stored recents.
        RemoteBridge.pending = null
        val a = Robolectric.buildActivity(ActivitySouSuo::class.java).setup().get()
        val lv = a.findViewById<ListView>(R.id.searchItemListId)
        // The first row starts with 继续 and names the book and the chapter last read, 第二章 劈柴.
        val first = waitFor { rows(lv).firstOrNull()?.takeIf { it.startsWith("继续") } }
        assertTrue(first, first.contains("继续 · 山居小记") && first.contains("第二章 劈柴"))
        lv.adapter.getView(0, null, lv).performClick()
        val reader = next(a, ActivityAi1KanShu::class.java)
        assertTrue(waitFor { reader.findViewById<TextView>(R.id.neiRongId).text?.toString()?.takeIf { "劈柴" in it } }.contains("陈伯"))
    }

    @Test fun batchDownloadChaptersAndSeeThemOnTheDownloadPages() {
        openShanJu(Robolectric.buildActivity(ActivitySouSuo::class.java).setup().get())
        // Opened without a book id, the download page is expected to list the three chapters of
        // the remote book that openShanJu left pending.
        val page = Robolectric.buildActivity(ActivityZhuanJiXiaZai::class.java).setup().get()
        val list = waitFor { page.findViewById<ListView>(R.id.albumListId).takeIf { it.adapter?.count == 3 } }
        page.findViewById<View>(R.id.xuanJiButId).performClick()  // 选集: select all
        val batch = ArrayList<View>().also { page.window.decorView.findViewsWithText(it, "批量下载", View.FIND_VIEWS_WITH_TEXT) }
        batch.first().performClick()
        val progress = page.findViewById<TextView>(R.id.huanCunJinDuId)
        // The progress text reports 3 done and 0 failed once the batch ends.
        waitFor { progress.text.toString().takeIf { it.contains("完成 3 章，失败 0 章") } }
        assertTrue(progress.text.startsWith("已缓存 3/3 章"))
        assertTrue(rows(list).all { it.contains("已缓存") })
        // RemoteCache keyed by the pending book must hold three entries, one for each cached
        // chapter.
        assertEquals(3, RemoteCache.state(ctx, RemoteCache.key(RemoteBridge.pending!!)).size)

        val downloads = Robolectric.buildActivity(ActivityXiaZaiGuanLi::class.java).setup().get()
        val lv = waitFor { downloads.findViewById<ListView>(R.id.listId).takeIf { it.adapter != null } }
        // The download manager's first row lists the book with its three chapters.
        assertTrue(rows(lv)[0], rows(lv)[0].contains("山居小记") && rows(lv)[0].contains("3 章"))
    }

    // ---- the rules the jobs rest on ----

    @Test fun ruleEngineSelectsByTypeIndexAndExtractor() {
        val doc = Jsoup.parse(
            """<div id="info"><h1 class="t">书名</h1><ul class="list"><li><a href="/c/1">一</a></li>
               <li><a href="/c/2">二</a> 尾</li><li><a href="/c/3">三</a></li></ul>
               <p id="intro">简介<b>粗</b></p></div>""", "http://x/")
        // A rule is a chain of segments joined by @. A segment is a selector such as class.X,
        // tag.X, id.X, text.X or plain CSS, with an optional .N or [N] index, and a final segment
        // may be an extractor.
        assertEquals("书名", RuleEngine.string(doc, "class.t@text"))
        assertEquals("书名", RuleEngine.string(doc, "tag.h1"))                       // no extractor: text
        // tag.li is applied inside each class.list match, giving the three li elements.
        assertEquals(3, RuleEngine.elements(doc, "class.list@tag.li").size)
        assertEquals("/c/2", RuleEngine.string(doc, "class.list@tag.li.1@tag.a@href"))  // .N index
        assertEquals("三", RuleEngine.string(doc, "tag.li[-1]@text"))                 // [N], negative from the end
        // children[0] takes the first child element of the list.
        assertEquals("一", RuleEngine.string(doc, "class.list@children[0]@text"))
        assertEquals("二", RuleEngine.string(doc, "text.尾@tag.a@text"))              // element by own text
        assertEquals("三", RuleEngine.string(doc, "ul.list > li:last-child@text"))    // plain CSS
        // ownText keeps only the element's direct text and drops the bold child.
        assertEquals("简介", RuleEngine.string(doc, "id.intro@ownText"))
        assertEquals("简介<b>粗</b>", RuleEngine.string(doc, "id.intro@html"))
        assertEquals("<p id=\"intro\">简介<b>粗</b></p>", RuleEngine.string(doc, "id.intro@outerHtml"))
        // A selector matching nothing, or an index past the end (.7 of three items), gives an
        // empty string instead of an error.
        assertEquals("", RuleEngine.string(doc, "class.none@text"))
        assertEquals("", RuleEngine.string(doc, "tag.li.7@text"))
    }

    @Test fun importTextSkipsMalformedJsonAndReplacesByKey() {
        // Truncated JSON, non-JSON text, an entry without bookSourceUrl and a bare number each
        // import nothing and throw nothing.
        assertEquals(0, SourceStore.importText(ctx, "{\"bookSourceUrl\": \"http://a\""))
        assertEquals(0, SourceStore.importText(ctx, "不是 JSON"))
        assertEquals(0, SourceStore.importText(ctx, "[{\"bookSourceName\":\"无地址\"}, 3]"))
        assertTrue(SourceStore.all(ctx).isEmpty())
        val text = """[{"bookSourceUrl":"http://a","bookSourceName":"甲","respondTime":180,"ruleSearch":{"bookList":"tag.li","checkKeyWord":"x"}},
                      {"bookSourceUrl":"http://b","bookSourceName":"乙","enabled":"也许"}]"""
        // Only one of the two entries is counted; the check on ruleSearch below shows the one kept
        // is 甲.
        assertEquals(1, SourceStore.importText(ctx, text))
        // Importing again under the same bookSourceUrl replaces the stored source rather than
        // adding one, so the store still holds one source, now with bookList class.book.
        assertEquals(1, SourceStore.importText(ctx, text.replace("tag.li", "class.book")))
        assertEquals("class.book", SourceStore.all(ctx).single().ruleSearch.bookList)
    }
}
