/*
 * Robolectric tests for BookListAdapter and YinYueAdapter. Each test builds an adapter over two
 * items and asks getView for fresh rows with a themed context. It then checks the bound texts,
 * visibilities and check-mark backgrounds. Tap callbacks are recorded in lists and compared with
 * the expected items and action strings.
 */
package cn.ms.pages.replica

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import cn.ms.pages.replica.ui.adapter.BookItem
import cn.ms.pages.replica.ui.adapter.BookListAdapter
import cn.ms.pages.replica.ui.adapter.YinYueAdapter
import cn.ms.pages.replica.ui.adapter.YinYueItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The list adapters bind their rows from the items and report taps on the item of that row. */
@RunWith(RobolectricTestRunner::class)
class AdapterTest {

    /**
     * Rows are inflated through this wrapper so their attributes resolve from
     * R.style.Theme_LongniuReplica.
     */
    private val ctx = ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.Theme_LongniuReplica)
    /**
     * Passing null as convertView asks the adapter for a newly built row. The FrameLayout only
     * serves as the parent.
     */
    private fun row(adapter: android.widget.BaseAdapter, pos: Int): View = adapter.getView(pos, null, FrameLayout(ctx))
    private fun text(row: View, id: Int): TextView = row.findViewById(id)

    @Test fun bookListBindsEachRowAndReportsTheTappedBook() {
        val books = listOf(BookItem(1L, "甲书", narrator = "张三", isSerial = true, intro = "简介甲"),
            BookItem(2L, "乙书", lastChapter = "第九章"))
        val clicked = mutableListOf<BookItem>()
        val actions = mutableListOf<Pair<BookItem, String>>()
        // Row taps go to onItemClick and the more button goes to onAction, so the two lists can be
        // checked separately.
        val adapter = BookListAdapter(ctx, books, onItemClick = { clicked += it }, onAction = { b, s -> actions += b to s })
        val first = row(adapter, 0)
        val second = row(adapter, 1)
        assertEquals("甲书", text(first, R.id.title).text.toString())
        assertEquals("连载", text(first, R.id.isSerial).text.toString())
        assertEquals("张三", text(first, R.id.zhuBo).text.toString())
        assertEquals(View.GONE, text(first, R.id.shortIntro).visibility)   // showIntro is off
        assertEquals("完结", text(second, R.id.isSerial).text.toString())
        assertEquals(View.GONE, text(second, R.id.zhuBo).visibility)       // no narrator
        assertEquals("第九章", text(second, R.id.shangCiJiLuId).text.toString())
        // Only the whole second row and the first row's more button are tapped. So clicked holds
        // just books[1], and actions holds just books[0] with "more".
        second.performClick()
        first.findViewById<View>(R.id.gengDuoId).performClick()
        assertEquals(listOf(books[1]), clicked)
        assertEquals(listOf(books[0] to "more"), actions)
        // A row view handed back for reuse shows, and reports, the item now at its position.
        adapter.submit(books.reversed())
        // After the reversal, position 0 holds 乙书. Handing first back as convertView must return
        // that same view rebound, and a tap on it reports books[1], so clicked ends with two
        // copies of it.
        val reused = adapter.getView(0, first, FrameLayout(ctx))
        assertSame(first, reused)
        assertEquals("乙书", text(reused, R.id.title).text.toString())
        reused.performClick()
        assertEquals(listOf(books[1], books[1]), clicked)
    }

    @Test fun localMusicRowShowsItsFieldsAndCheckMarkAndReportsSelect() {
        // Song 1 has a date and is checked, while song 2 has a cache size instead. Each row
        // therefore shows one of the two fields and hides the other.
        val songs = listOf(YinYueItem(1L, "一.mp3", date = "2026-12-01", checked = true), YinYueItem(2L, "二.mp3", cache = "3 MB"))
        val selected = mutableListOf<Pair<YinYueItem, String>>()
        val adapter = YinYueAdapter(ctx, songs, onAction = { s, a -> selected += s to a })
        val first = row(adapter, 0)
        val second = row(adapter, 1)
        assertEquals("一.mp3", text(first, R.id.titleId).text.toString())
        assertEquals("2026-12-01", text(first, R.id.riQiSc).text.toString())
        assertEquals(View.GONE, text(first, R.id.huanCunStr).visibility)
        assertEquals(View.GONE, text(second, R.id.riQiSc).visibility)
        assertEquals("3 MB", text(second, R.id.huanCunStr).text.toString())
        // The check mark is compared by the drawable it was created from: xuan_zhong2 for the
        // checked row, xuan_zhong1 for the unchecked one.
        assertEquals(R.drawable.xuan_zhong2, shadowOf(first.findViewById<View>(R.id.xuanZhongId).background).createdFromResId)
        assertEquals(R.drawable.xuan_zhong1, shadowOf(second.findViewById<View>(R.id.xuanZhongId).background).createdFromResId)
        // The select action comes from the xuanZhongLinearId container inside the row, not from
        // the row view itself.
        second.findViewById<View>(R.id.xuanZhongLinearId).performClick()
        assertEquals(listOf(songs[1] to "select"), selected)
    }
}
