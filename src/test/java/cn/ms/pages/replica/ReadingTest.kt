/*
 * Robolectric tests drive the reading activity, the wallpaper page and the paged reader engine
 * against the seeded book database. Helpers build reader intents with PageArgs.toChapter and start
 * ActivityAi1KanShu. They return only once its body TextView holds text. Tests then click labelled
 * buttons and check the next started intent instead of navigating. When the following page must be
 * checked, a fresh activity is built from that intent. The engine tests lay a PagedReaderView out
 * at a fixed 360×480 and attach it to a ReaderSession over a RoomBookStore, so page counts come
 * from real text measurement under native graphics.
 */
package cn.ms.pages.replica

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import cn.ms.pages.replica.data.ServiceLocator
import cn.ms.pages.replica.data.db.BookEntity
import cn.ms.pages.replica.feature.RoomBookStore
import cn.ms.pages.replica.feature.reader.PagedReaderView
import cn.ms.pages.replica.feature.reader.ReaderSession
import cn.ms.pages.replica.feature.reader.ReaderTheme
import cn.ms.pages.replica.feature.reader.TextPaginator
import cn.ms.pages.replica.pages.ActivityAi1KanShu
import cn.ms.pages.replica.pages.ActivityBiZhi
import cn.ms.pages.replica.ui.content.PageArgs
import cn.ms.pages.replica.ui.content.ReadingExtras
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The reading page (ActivityAi1KanShu), wallpaper backgrounds and the paged reader engine. */
@RunWith(RobolectricTestRunner::class)
class ReadingTest {

    /**
     * A getter rather than a stored value, so each access returns the application context of the
     * Robolectric run in progress.
     */
    private val app: Context get() = ApplicationProvider.getApplicationContext()

    /** A seeded book with a reading record and enough chapters (the seed runs at app start). */
    private fun book(n: Int = 0): BookEntity {
        // The seed runs at app start, so the picker first requires at least twelve reading
        // records; indexing a shorter list could pick the wrong book or fail.
        until { ServiceLocator.histories(app).countSync() >= 12 }
        // Keeps only books with eight or more chapters, because tests reach chapter index 6 and
        // contents row 5. Sorting by id keeps n stable across runs, so book(0), book(1) and
        // book(2) are different books and tests that save progress can each use their own.
        // Indexing throws if fewer than n + 1 books qualify.
        return ServiceLocator.histories(app).recentSync(12).map { it.book }.filter { it.tracks >= 8 }.sortedBy { it.id }[n]
    }

    /**
     * Idles the main looper and sleeps 20 ms, twenty times over (about 400 ms), so work posted
     * back from other threads reaches the main thread before the next assertion.
     */
    private fun settle() = repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    /**
     * Chapter indexes are zero-based: at(b, 2) opens the chapter whose stored title is title(b,
     * 2).
     */
    private fun at(book: BookEntity, i: Int) = PageArgs.toChapter(Intent(app, ActivityAi1KanShu::class.java), book.id, i)

    /**
     * The !! fails the test at once when the book has no chapter at that index.
     */
    private fun title(book: BookEntity, i: Int) = ServiceLocator.chapters(app).findByIndexSync(book.id, i)!!.title

    private fun text(a: Activity) = a.findViewById<TextView>(R.id.neiRongId).text.toString()

    /**
     * setup() takes the activity through create, start and resume. The chapter text arrives
     * afterwards, so the helper returns only once the body text is non-empty.
     */
    private fun reader(intent: Intent): Activity {
        val a = Robolectric.buildActivity(ActivityAi1KanShu::class.java, intent).setup().get()
        until { text(a).isNotEmpty() }
        return a
    }

    /**
     * Returns the first view in the window whose text matches the label. first() throws
     * NoSuchElementException when no view matches, so a renamed button fails here.
     */
    private fun byText(a: Activity, label: String): View =
        ArrayList<View>().also { a.window.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }.first()

    /**
     * Consumes the next started intent from the shadow and gives -1 when it carries no chapter
     * index.
     */
    private fun startedIndex(a: Activity) =
        shadowOf(a).nextStartedActivity.getIntExtra(PageArgs.EXTRA_CHAPTER_INDEX, -1)

    /** A paged reader laid out at 360×480. */
    private fun sizedReader() = PagedReaderView(app).apply {
        // Exact measure specs followed by layout give the view real bounds before any content is
        // set.
        measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY))
        layout(0, 0, 360, 480)
    }

    /**
     * The first child of the content frame is the page root, whose background holds either the
     * theme colour or the wallpaper bitmap.
     */
    private fun page(a: Activity) = (a.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0)

    @Test
    fun seededBookOpensOnTheReadingPageInTheReaderSkin() {
        val b = book()
        val a = reader(at(b, 2))
        assertTrue(text(a).contains(title(b, 2)))
        val body = a.findViewById<TextView>(R.id.neiRongId)
        // With no wallpaper stored, the white theme sets both the body text colour and the page
        // root's ColorDrawable.
        assertEquals(ReaderTheme.WHITE.text, body.currentTextColor)
        assertEquals(ReaderTheme.WHITE.background, (page(a).background as ColorDrawable).color)
    }

    @Test
    fun nextAndPreviousChapterReopenTheReader() {
        val b = book()
        val a = reader(at(b, 2))
        // 下一章 does not swap the text in place: it starts a new reader and finishes this one, as
        // the isFinishing check shows.
        byText(a, "下一章").performClick()
        val next = shadowOf(a).nextStartedActivity
        assertTrue(a.isFinishing)
        val c = reader(next)
        assertTrue(text(c).contains(title(b, 3)))
        byText(c, "上一章").performClick()
        // From chapter 3, 上一章 asks for index 2.
        assertEquals(2, startedIndex(c))
        val first = reader(at(b, 0))
        // At index 0 there is nothing before, so only a toast appears.
        byText(first, "上一章").performClick()
        assertEquals("已经是第一章", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun contentsListPicksAChapter() {
        val b = book()
        val a = reader(at(b, 0))
        // 目录 opens an AlertDialog with one row per chapter, so the adapter count equals the book's
        // tracks.
        byText(a, "目录").performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(b.tracks, d.listView.adapter.count)
        // Clicking row 5 starts the reader at chapter index 5.
        shadowOf(d).clickOnItem(5)
        assertEquals(5, startedIndex(a))
    }

    @Test
    fun leavingAndComingBackOpensTheSavedChapter() {
        // book(1) keeps this test's saved chapter away from the books the other tests read.
        val b = book(1)
        val first = Robolectric.buildActivity(ActivityAi1KanShu::class.java, at(b, 5)).setup()
        until { text(first.get()).isNotEmpty() }
        byText(first.get(), "下一章").performClick()
        val second = Robolectric.buildActivity(ActivityAi1KanShu::class.java, shadowOf(first.get()).nextStartedActivity).setup()
        until { text(second.get()).isNotEmpty() }
        first.pause().stop().destroy()   // the old page leaves after the new one shows
        // 「看书」opens the current book without a chapter
        second.get().kanShuClick(View(second.get()))
        // kanShuClick yields an intent with no chapter index, which leaves the choice of chapter
        // to the reader.
        val back = shadowOf(second.get()).nextStartedActivity
        assertTrue(!back.hasExtra(PageArgs.EXTRA_CHAPTER_INDEX))
        second.pause().stop().destroy()
        val a = reader(back)
        // Opened without an index, the reader finishes at once and restarts itself at the saved
        // chapter: the last one shown was 5 + 1 = 6.
        assertTrue(a.isFinishing)
        val saved = shadowOf(a).nextStartedActivity
        assertEquals(6, saved.getIntExtra(PageArgs.EXTRA_CHAPTER_INDEX, -1))
        assertTrue(text(reader(saved)).contains(title(b, 6)))
    }

    @Test
    fun wallpaperIsSetAsReadingBackgroundAndCleared() {
        val b = book()
        val w = Robolectric.buildActivity(ActivityBiZhi::class.java).setup().get()
        val list = w.findViewById<ListView>(R.id.searchItemListId)
        // The wallpaper list fills after setup. Adapter rows and laid-out children must both
        // exist, because the test clicks an adapter view and long-clicks a child.
        until { (list.adapter?.count ?: 0) > 0 && list.childCount > 0 }
        // Clicking the first wallpaper stores a .png path in ReadingExtras. Any reader opened
        // afterwards draws it as a BitmapDrawable background.
        list.adapter.getView(0, null, list).performClick()
        assertTrue(ReadingExtras.backgroundImagePath(app)!!.endsWith(".png"))
        assertTrue(page(reader(at(b, 0))).background is BitmapDrawable)

        // Long-clicking the same row opens a menu whose item 1 clears the stored path, after which
        // a new reader falls back to the white theme colour.
        list.getChildAt(0).performLongClick()
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        assertNull(ReadingExtras.backgroundImagePath(app))
        assertEquals(ReaderTheme.WHITE.background, (page(reader(at(b, 0))).background as ColorDrawable).color)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pagedReaderTurnsPagesOverAChapterEndAndSavesProgress() {
        // book(2) keeps the progress written here away from the books the other tests use.
        val b = book(2)
        val store = RoomBookStore.create(app)
        val view = sizedReader()
        // attach must come before openBook so the session has a view to paginate into; openBook(0,
        // 0) starts at chapter 0, offset 0.
        val session = ReaderSession(store, b.id).apply { attach(view) }
        session.openBook(0, 0)
        // More than one page is required so that reaching the chapter end takes several turns.
        until { session.currentChapter != null && view.pageCount > 1 }
        var turns = 0
        // Idles the main looper after each turn so the chapter switch can land. The 500-turn cap
        // ends the loop if the session never moves to chapter 1.
        while (session.currentIndex == 0 && turns++ < 500) { view.nextPage(); shadowOf(Looper.getMainLooper()).idle() }
        until { session.currentIndex == 1 && view.chapterTitle == title(b, 1) }
        // Crossing forward lands on the first page of the next chapter.
        assertEquals(0, view.currentPage)
        view.prevPage()
        // Turning back from page 0 reopens chapter 0 on its last page, pageCount - 1, and this is
        // checked only after repagination gives more than one page.
        until { session.currentIndex == 0 && view.pageCount > 1 && view.currentPage == view.pageCount - 1 }
        // flushProgress requests the write, and settle gives the store time to finish it before
        // the value is read back.
        session.flushProgress()
        settle()
        val saved = runBlocking { store.progress(b.id) }!!
        // The stored position must be chapter 0 at the character offset of the page now shown.
        assertEquals(0 to view.currentCharOffset, saved.chapterIndex to saved.charOffset)
    }

    @Test
    fun aChapterOpenedWhileTheBookStillLoadsIsNoError() {
        val errors = mutableListOf<String>()
        val session = ReaderSession(RoomBookStore.create(app), book().id).apply {
            attach(PagedReaderView(app))
            callback = object : ReaderSession.Callback { override fun onError(message: String) { errors += message } }
        }
        // openBook starts the book load; the open(1) call right after it races that load.
        session.openBook()
        session.open(1)   // cancels the book's load, which is waiting on the store
        until { session.currentChapter != null }
        settle()
        // A load cancelled by a later open must not reach onError.
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun scrollReadingMovesThePageItKeepsForPageModeAndATitleCutsThePagesAgain() {
        val view = sizedReader()
        // Two hundred numbered paragraphs give many pages at 360×480.
        val text = (1..200).joinToString("\n") { "第${it}段，山路弯弯，他走了很久才看见石桥。" }
        // Mode 1 is set before setContent so the text is laid out in that mode; three nextPage
        // calls must reach page 3 or later with a positive percent.
        view.settings = view.settings.copy(pageMode = 1)
        view.setContent(text)
        repeat(3) { view.nextPage() }
        val page = view.currentPage
        assertTrue(page >= 3 && view.currentPercent > 0f)
        // Switching to mode 2 must keep the same page index.
        view.settings = view.settings.copy(pageMode = 2)
        assertEquals(page, view.currentPage)

        val pages = view.pageCount
        // Setting a chapter title cuts the pages again, and the added title raises the count.
        view.chapterTitle = "第一章"
        assertTrue(view.pageCount > pages)
        // estimateLineCount must find at least one line for this text at width 360 with the paint
        // from newPaint(20f, 0).
        assertTrue(TextPaginator.estimateLineCount(text, TextPaginator.newPaint(20f, 0), 360) > 0)
    }
}
