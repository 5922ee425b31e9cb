/*
 * Robolectric tests for the word list, the service chat and the album download page, each driven
 * through its views: taps, dialog input and the adapter's items. The results are checked against
 * WordStore, ServiceLocator and the files written under filesDir. Each test waits until its
 * ListView has an adapter before reading it, since the lists are filled after the page opens.
 */
package cn.ms.pages.replica

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import cn.ms.pages.replica.data.ServiceLocator
import cn.ms.pages.replica.pages.ActivityJingHuaGuanLi
import cn.ms.pages.replica.pages.ActivityKeFu
import cn.ms.pages.replica.pages.ActivityZhuanJiXiaZai
import cn.ms.pages.replica.ui.adapter.ItemAdapter
import cn.ms.pages.replica.ui.adapter.JingHuaItem
import cn.ms.pages.replica.ui.adapter.LogItem
import cn.ms.pages.replica.ui.adapter.XiaZaiLeiBiaoItem
import cn.ms.pages.replica.ui.content.PageArgs
import cn.ms.pages.replica.ui.content.WordStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** The content objects joined into PageContent's binders, and the stores they rest on. */
@RunWith(RobolectricTestRunner::class)
class ContentObjectsTest {

    /**
     * This is a getter, so each use reads the current application context.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Asks the adapter for a fresh row i with no view to reuse.
     */
    private fun row(list: ListView, i: Int): View = list.adapter.getView(i, null, list)

    /**
     * Depth-first search for the first Button whose text equals text; it returns null when none
     * does.
     */
    private fun button(v: View, text: String): Button? = when (v) {
        is Button -> v.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { button(v.getChildAt(it), text) }
        else -> null
    }

    /**
     * Depth-first search for the first EditText below v, used to reach the input inside dialog
     * windows.
     */
    private fun editText(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { editText(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun wordPageAddsAndDeletesWords() {
        val a = open(ActivityJingHuaGuanLi::class.java)
        val list = a.findViewById<ListView>(R.id.listId)
        until { list.adapter != null }
        button(a.window.decorView, "添加")!!.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The padded input checks that the word is stored trimmed: the list then holds exactly 广告
        // and the title counts 1.
        editText(dialog.window!!.decorView)!!.setText(" 广告 ")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets work posted by the positive button run before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("广告"), items<JingHuaItem>(list).map { it.title })
        assertEquals("词语管理 · 1 个", a.findViewById<TextView>(R.id.boSearchTitleId).text.toString())

        // Deleting from the row must empty both the shown list and WordStore.
        row(list, 0).findViewById<View>(R.id.deleteId).performClick()
        assertTrue(items<JingHuaItem>(list).isEmpty())
        assertTrue(WordStore.all(ctx).isEmpty())
    }

    @Test
    fun wordStoreIgnoresCaseAndBlanks() {
        // Words match ignoring case and surrounding blanks. So " ad " counts as a duplicate of
        // "Ad" and is refused, and a blank word is refused. "AD" removes "Ad" once, and a second
        // remove returns false.
        assertTrue(WordStore.add(ctx, "Ad"))
        assertFalse(WordStore.add(ctx, " ad "))
        assertFalse(WordStore.add(ctx, "   "))
        assertEquals(listOf("Ad"), WordStore.all(ctx))
        assertTrue(WordStore.remove(ctx, "AD"))
        assertFalse(WordStore.remove(ctx, "AD"))
        assertTrue(WordStore.all(ctx).isEmpty())
    }

    @Test
    fun serviceChatAnswersFromFaqOrFallsBack() {
        val a = open(ActivityKeFu::class.java)
        val list = a.findViewById<ListView>(R.id.listId)
        until { list.adapter != null }
        val input = a.findViewById<EditText>(R.id.editTextId)
        // Row 0 is already taken when the question is sent, so the question lands at index 1 with
        // the 我： prefix and the FAQ answer at index 2.
        input.setText("怎么导入TXT")
        a.findViewById<View>(R.id.faSongId).performClick()
        assertEquals("我：怎么导入TXT", items<LogItem>(list)[1].text)
        assertTrue(items<LogItem>(list)[2].text.startsWith("导入本地书"))

        // A question with no FAQ match gets the fallback reply as the last row.
        input.setText("天气如何")
        a.findViewById<View>(R.id.faSongId).performClick()
        assertTrue(items<LogItem>(list).last().text.contains("这个问题我还没学会"))
    }

    @Test
    fun albumDownloadPageCachesTheCheckedChapter() {
        // PageArgs.toBook puts book 1 into the intent the page opens with.
        val intent = PageArgs.toBook(Intent(ctx, ActivityZhuanJiXiaZai::class.java), 1L)
        val a = open(ActivityZhuanJiXiaZai::class.java, intent)
        val list = a.findViewById<ListView>(R.id.albumListId)
        until { list.adapter != null }
        val catalog = ServiceLocator.chapters(ctx).catalogSync(1L)
        val before = items<XiaZaiLeiBiaoItem>(list)
        assertEquals(catalog.map { it.id }, before.map { it.id })
        // cached counts the rows already downloaded. i is the first row still marked 未缓存, which is
        // the one the test downloads.
        val cached = before.count { it.size != "未缓存" }
        val i = before.indexOfFirst { it.size == "未缓存" }
        val progress = a.findViewById<TextView>(R.id.huanCunJinDuId)
        assertTrue(progress.text.startsWith("已缓存 $cached/${catalog.size} 章"))

        // Tapping the row checks it. 批量下载 then caches it, writing downloads/1/<chapter id>.txt and
        // raising the progress count by one.
        row(list, i).performClick()
        button(a.window.decorView, "批量下载")!!.performClick()
        assertTrue(items<XiaZaiLeiBiaoItem>(a.findViewById(R.id.albumListId))[i].size.startsWith("已缓存 "))
        assertTrue(File(ctx.filesDir, "downloads/1/${catalog[i].id}.txt").length() > 0)
        assertTrue(progress.text.startsWith("已缓存 ${cached + 1}/${catalog.size} 章"))
    }
}
