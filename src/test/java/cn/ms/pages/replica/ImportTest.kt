/*
 * Checks that TXT and EPUB files get into the library, under Robolectric. Helpers write a TXT file
 * in a chosen charset, or a minimal EPUB zip, into the app's external files folder. The tests then
 * drive the file-manager page and also call TxtParser, TextCharsets, EpubParser and ImportManager
 * directly. Imported books stay in a Room database that outlives each test, so the @After hook
 * deletes books by title prefix, their chapters first. Any title these tests import must start
 * with one of those prefixes, or it stays in the library for later tests.
 */
package cn.ms.pages.replica

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.test.core.app.ApplicationProvider
import cn.ms.pages.replica.data.ServiceLocator
import cn.ms.pages.replica.feature.RoomBookStore
import cn.ms.pages.replica.feature.importer.ImportManager
import cn.ms.pages.replica.feature.importer.ImportManager.ImportResult
import cn.ms.pages.replica.feature.reader.TextCharsets
import cn.ms.pages.replica.feature.reader.EpubParser
import cn.ms.pages.replica.feature.reader.TxtParser
import cn.ms.pages.replica.pages.ActivityAiKanShu1BenDi
import cn.ms.pages.replica.pages.ActivityWenJianGuanLi
import cn.ms.pages.replica.ui.content.FileManagerContent
import cn.ms.pages.replica.ui.adapter.BookItem
import cn.ms.pages.replica.ui.adapter.ItemAdapter
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Importing TXT / EPUB files into the library: parsers, charset guessing, ImportManager. */
@RunWith(RobolectricTestRunner::class)
class ImportTest {

    /**
     * A getter rather than a stored value, so every use asks the current Robolectric environment
     * for the application context.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Joins n copies of one sentence, each carrying its own index and ending in 。, so every
     * sentence end is a place where text can be cut and longer books grow in step with n.
     */
    private fun prose(n: Int) = (1..n).joinToString("") { "山路弯弯，他走了很久才看见第${it}座石桥。" }

    /**
     * The text is encoded with the named charset before writing, so a "GBK" file really holds GBK
     * bytes for charset detection. When the text names no title, the book takes the file name
     * without its extension, as 页面导入乙 shows.
     */
    private fun txt(name: String, text: String, charset: String = "UTF-8") =
        File(ctx.getExternalFilesDir(null), name).apply { writeBytes(text.toByteArray(charset(charset))) }

    /** Chapter i is listed in [opf]'s manifest as the first of [paths] (i) and stored in the zip under the second. */
    private fun epub(
        name: String, title: String, chapters: List<Pair<String, String>>, opf: String = "OEBPS/content.opf",
        paths: (Int) -> Pair<String, String> = { "Text/c$it.xhtml" to "OEBPS/Text/c$it.xhtml" },
    ) =
        File(ctx.getExternalFilesDir(null), name).apply {
            // Writes three kinds of entry in turn: container.xml, then the OPF, then one XHTML
            // file per chapter.
            ZipOutputStream(outputStream()).use { z ->
                fun put(path: String, body: String) { z.putNextEntry(ZipEntry(path)); z.write(body.toByteArray()); z.closeEntry() }
                // container.xml names the OPF's path, so the OPF may sit in any folder; the last
                // ImportManager test moves it to OEBPS/opf.
                put("META-INF/container.xml", """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="$opf" media-type="application/oebps-package+xml"/></rootfiles></container>""")
                // Chapter i is manifest item c$i and spine itemref c$i, so spine order is the
                // order of the chapters list.
                val items = chapters.indices.joinToString("") { """<item id="c$it" href="${paths(it).first}" media-type="application/xhtml+xml"/>""" }
                val refs = chapters.indices.joinToString("") { """<itemref idref="c$it"/>""" }
                // Only the title varies between these books; the creator is the same fixed name in
                // every EPUB built here.
                put(opf, """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" xmlns:dc="http://purl.org/dc/elements/1.1/" version="2.0"><metadata><dc:title>$title</dc:title><dc:creator>王五</dc:creator></metadata><manifest>$items</manifest><spine>$refs</spine></package>""")
                // Each chapter's title is written both as the XHTML <title> and as an <h2>, and
                // its body is one <p>.
                chapters.forEachIndexed { i, (t, body) ->
                    put(paths(i).second, """<?xml version="1.0" encoding="utf-8"?><html xmlns="http://www.w3.org/1999/xhtml"><head><title>$t</title></head><body><h2>$t</h2><p>$body</p></body></html>""")
                }
            }
        }

    /** The database outlives a test (Robolectric keeps the open Room instance): drop the books imported here. */
    @After
    fun dropImportedBooks() = runBlocking {
        // Between them, the two prefixes cover every title imported here: 导入测试 for the
        // ImportManager test and 页面导入 for books imported through the file-manager page.
        ServiceLocator.books(ctx).allSync().filter { it.title.startsWith("导入测试") || it.title.startsWith("页面导入") }.forEach {
            // Chapters are deleted by book id before the book row itself goes.
            ServiceLocator.chapters(ctx).deleteByBook(it.id)
            ServiceLocator.books(ctx).deleteSync(it.id)
        }
    }

    /**
     * Places four files: a TXT with two chapter lines, a TXT with none, a two-chapter EPUB, and a
     * .zip the importer cannot read. Importing the same batch twice must add the three books only
     * once.
     */
    @Test
    fun fileManagerImportsTickedBooksIntoTheLibraryOnce() {
        txt("页面导入甲.txt", "第一章 开端\n${prose(3)}\n第二章 转折\n${prose(3)}")
        txt("页面导入乙.txt", prose(300))
        epub("页面导入丙.epub", "页面导入丙", listOf("序幕" to "夜色很深。", "终章" to "天亮了。"))
        // A .zip file that the page lists as a row but that the importer reports as failed in both
        // summaries.
        File(ctx.getExternalFilesDir(null), "旧书.zip").writeBytes(byteArrayOf(0x50, 0x4B, 5, 6))
        val a = Robolectric.buildActivity(ActivityWenJianGuanLi::class.java).setup().get()
        // The page fills its list off the main thread, so the test waits until all four files are
        // rows before it selects anything.
        until { a.findViewById<ListView>(R.id.albumListId).adapter?.count == 4 }
        fun importAll(): String {
            // xuanZeId is clicked before the import button. Both summaries account for all four
            // files, so this click ticks every row.
            a.findViewById<View>(R.id.xuanZeId).performClick()
            // findViewsWithText matches on contained text, so views other than the button may
            // match as well; first { it is Button } picks the button.
            ArrayList<View>().also { a.window.decorView.findViewsWithText(it, "导入", View.FIND_VIEWS_WITH_TEXT) }
                .first { it is android.widget.Button }.performClick()
            var shown = ""
            // Progress toasts starting with 开始导入 are passed over; the loop keeps reading the
            // latest toast until a different one, the final summary, appears.
            until { ShadowToast.getTextOfLatestToast().let { shown = it; !it.startsWith("开始导入") } }
            return shown
        }
        // 页面导入乙 comes out with 3 chapters because prose(300) has no chapter lines and is cut at
        // sentence ends, the same split as in txtWithoutChapterLinesIsSplitAtSentenceEnds. The
        // EPUB keeps its 2 spine chapters.
        assertEquals("导入成功 3 本：页面导入丙（2 章）、页面导入乙（3 章）、页面导入甲（2 章）；失败 1 个：旧书.zip", importAll())
        // On the second run all three titles are already in the library, so no book is added and
        // the zip is reported as failed again.
        assertEquals("已存在 3 本；失败 1 个：旧书.zip", importAll())

        val library = Robolectric.buildActivity(ActivityAiKanShu1BenDi::class.java).setup().get()
        val list = library.findViewById<ListView>(R.id.lieBiaoId)
        until { list.adapter != null }
        // The library page reads the same database, so the three imported titles must be among its
        // rows, next to whatever else is stored.
        @Suppress("UNCHECKED_CAST")
        val titles = (list.adapter as ItemAdapter<BookItem>).items.map { it.title }
        assertTrue(titles.containsAll(listOf("页面导入甲", "页面导入乙", "页面导入丙")))
    }

    /**
     * Uses two roots. External storage's Books/import holds one 同名.txt; the app's files folder
     * holds a.txt, 乙.txt and a second 同名.txt with the text 原来的.
     */
    @Test
    fun fileManagerListsEachFileOnceKeepsFilesOfTheSameNameAndShowsTheFoldersAnew() {
        val books = File(android.os.Environment.getExternalStorageDirectory(), "Books/import").apply { mkdirs() }
        val inBooks = File(books, "同名.txt").apply { writeText("书里的") }
        listOf("a" to "a", "乙" to "乙", "同名" to "原来的").forEach { (n, t) -> txt("$n.txt", t) }
        val same = File(ctx.getExternalFilesDir(null), "同名.txt")
        val a = Robolectric.buildActivity(ActivityWenJianGuanLi::class.java).setup().get()
        val list = a.findViewById<ListView>(R.id.albumListId)
        // Rows are read from the adapter rather than from child views, so rows that are off screen
        // are counted too.
        fun rows() = (0 until list.adapter.count).map { list.adapter.getItem(it) as FileManagerContent.FileRow }
        // Rows are matched by key, the file's absolute path, because two rows share the title
        // 同名.txt. Clicking the item at that position ticks the row.
        fun tick(f: File) = list.performItemClick(null, rows().indexOfFirst { it.key == f.absolutePath }, 0)
        // Ticks f, opens the rename dialog, writes name into the dialog's only EditText and
        // confirms. It then drains the main looper so the toast and the list refresh have happened
        // before the caller asserts.
        fun rename(f: File, name: String) {
            tick(f)
            FileManagerContent.rename(a)
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            views(d.window!!.decorView).filterIsInstance<EditText>().single().setText(name)
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The first listing shows four rows: the Books/import file appears once, and both files
        // named 同名.txt are kept.
        until { (list.adapter?.count ?: 0) > 0 }
        // Books/import is walked on its own and under Books: its file is listed once.
        assertEquals(listOf("a.txt", "乙.txt", "同名.txt", "同名.txt"), rows().map { it.title })

        // Renaming 乙.txt onto the existing 同名.txt in the same folder must be refused, and the
        // existing file must keep its text 原来的.
        rename(File(same.parentFile, "乙.txt"), "同名.txt")
        assertEquals("重命名失败：同名.txt", ShadowToast.getTextOfLatestToast())
        assertEquals("原来的", same.readText())
        // A free name goes through, and the list shows 丙.txt with the other rows unchanged.
        rename(File(same.parentFile, "乙.txt"), "丙.txt")
        assertEquals(listOf("a.txt", "丙.txt", "同名.txt", "同名.txt"), rows().map { it.title })

        // A move into a folder (that of the first row) where a file has the same name moves nothing.
        tick(inBooks)
        // copy = false makes this a move. Afterwards 同名.txt in the files folder still reads 原来的,
        // and the Books/import file still exists.
        FileManagerContent.moveOrCopy(a, copy = false)
        assertEquals("原来的" to true, same.readText() to inBooks.exists())
    }

    @Test
    fun txtParserFindsTitleAuthorAndChapterLines() {
        // Mixes the heading forms TxtParser must tell apart: a 《》 title line, an 作者： line, a 第…章
        // heading, a prose line that starts with 第, a 第 十二 回 heading indented with full-width
        // spaces and with spaces inside it, and a 3、 numbered heading.
        val r = TxtParser.parseText(
            "《山海行》\n作者：李四\n\n第一章 出山\n${prose(3)}\n第二次下山时，他已经老了。\n\n　　第 十二 回　入城\n${prose(2)}\n3、归来\n${prose(2)}",
            "文件名",
        )
        assertEquals("山海行", r.title)
        assertEquals("李四", r.author)
        // Exactly three chapters result. The indent before 第 十二 回 is dropped, but the spaces
        // inside it stay.
        assertEquals(listOf("第一章 出山", "第 十二 回　入城", "3、归来"), r.chapters.map { it.title })
        // The prose line starting with 第二次 is not a heading, so it ends the first chapter's
        // content.
        assertTrue(r.chapters[0].content.endsWith("第二次下山时，他已经老了。"))
        // A 书名： line is a second way to give the title.
        assertEquals("书名行", TxtParser.parseText("书名：书名行\n第1章 开始\n${prose(1)}", "f").title)
        // A four-digit Arabic number is still a heading, while a 第一章 start followed by sentence
        // text and a decimal number such as 1.5 are not.
        assertTrue(TxtParser.isChapterTitle("第1000章"))
        assertFalse(TxtParser.isChapterTitle("第一章里他说了很多话。"))
        assertFalse(TxtParser.isChapterTitle("1.5倍的速度"))
    }

    @Test
    fun txtWithoutChapterLinesIsSplitAtSentenceEnds() {
        val body = prose(300)   // ~6900 chars, no title lines
        val r = TxtParser.parseText(body, "无章节")
        assertEquals("无章节", r.title)
        // With no chapter lines, the second argument becomes the title, and the pieces are named
        // by number from 1.
        assertEquals(listOf("1", "2", "3"), r.chapters.map { it.title })
        // Each piece is at most 3000 characters and ends at a 。, so no sentence is cut in half.
        assertTrue(r.chapters.all { it.content.length <= 3000 && it.content.endsWith("。") })
        // Joined back together, the pieces equal the input exactly, so nothing is dropped or
        // repeated at a cut.
        assertEquals(body, r.chapters.joinToString("") { it.content })
    }

    @Test
    fun charsets2ReadsGbkAndUtf8() {
        val text = "第一章 风起\n山路弯弯，他走了很久。"
        val gbk = text.toByteArray(charset("GBK"))
        // GBK bytes are reported as GB18030, which is a superset of GBK and decodes them to the
        // same text.
        assertEquals(TextCharsets.GB18030, TextCharsets.detect(gbk))
        assertEquals(text, TextCharsets.decode(gbk))
        val utf8 = text.toByteArray(Charsets.UTF_8)
        assertEquals(Charsets.UTF_8, TextCharsets.detect(utf8))
        // The UTF-8 byte-order mark in front is not part of the decoded text.
        assertEquals(text, TextCharsets.decode(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + utf8))
    }

    /**
     * Calls ImportManager directly, over a RoomBookStore on the same database the pages use.
     */
    @Test
    fun importManagerAddsTxtAndEpubOnceAndRejectsOtherFiles() = runBlocking {
        val store = RoomBookStore.create(ctx)
        val importer = ImportManager(ctx, store)
        // Written in GBK, so importFile has to detect the charset. The 作者： line supplies the
        // author; there is no title line, so the title comes from the file name.
        val gbkTxt = txt("导入测试甲.txt", "作者：张三\n第一章 开端\n${prose(3)}\n第二章 转折\n${prose(3)}", "GBK")
        // Success carries the title and the number of chapters stored.
        assertEquals(ImportResult.Success("导入测试甲", 2), importer.importFile(gbkTxt))
        val book = store.findByTitle("导入测试甲")!!
        assertEquals("张三", book.author)
        assertEquals(listOf("第一章 开端", "第二章 转折"), store.catalog(book.id).map { it.title })
        // Chapter index 1 is the second chapter: in the EPUB check below, index 1 holds 终章's text.
        // Its content must start with prose, not with its heading line.
        assertTrue(store.chapter(book.id, 1)!!.content.startsWith("山路弯弯"))
        // Importing the same file again is reported as Duplicate rather than adding a second book.
        assertEquals(ImportResult.Duplicate("导入测试甲"), importer.importFile(gbkTxt))

        // The book's title comes from dc:title, not from the file name e.epub.
        val e = epub("e.epub", "导入测试乙", listOf("序幕" to "夜色很深。", "终章" to "天亮了。"))
        assertEquals(ImportResult.Success("导入测试乙", 2), importer.importFile(e))
        assertTrue(store.chapter(store.findByTitle("导入测试乙")!!.id, 1)!!.content.contains("天亮了。"))

        // Manifest hrefs are URLs relative to the OPF: %20 is a space and ../ leaves the OPF's folder.
        val paths = listOf("../Text/第%20一.xhtml" to "OEBPS/Text/第 一.xhtml", "../Text/c2.xhtml" to "OEBPS/Text/c2.xhtml")
        // parse is called directly so its via field, the route to the OPF, can be checked. Item
        // 0's href needs both ../ and %20 resolved to reach the stored entry.
        val linked = EpubParser.parse(epub("p.epub", "导入测试丙", listOf("甲" to "一。", "乙" to "二。"), "OEBPS/opf/content.opf") { paths[it] })
        assertEquals("opf(OEBPS/opf/content.opf)" to listOf("甲", "乙"), linked.via to linked.chapters.map { it.title })

        // A .pdf name gives Unsupported, a separate result from the Failed that an .epub which is
        // not a zip produces.
        assertEquals(ImportResult.Unsupported, importer.importFile(txt("notes.pdf", "%PDF")))
        val broken = File(ctx.getExternalFilesDir(null), "broken.epub").apply { writeText("not a zip") }
        assertTrue(importer.importFile(broken) is ImportResult.Failed)
    }
}
