/*
 * Opens each data-bound page in Robolectric once the app's seed data is in place, and checks what
 * its lists and labels show. Expected values are mostly read from the same ServiceLocator stores
 * the pages query, so seed changes seldom break these tests. A few titles and narrator names are
 * fixed strings from the seed. Every test goes through open, or calls awaitSeed itself, before
 * building a page. Pages bind asynchronously, so each test waits for an adapter or a label before
 * reading, and started Intents are read back through Robolectric's shadow.
 */
package cn.ms.pages.replica

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import cn.ms.pages.replica.data.ServiceLocator
import cn.ms.pages.replica.pages.ActivityAiBoFang
import cn.ms.pages.replica.pages.ActivityAiKanShu1BenDi
import cn.ms.pages.replica.pages.ActivityJiLuDelete
import cn.ms.pages.replica.pages.ActivityShouCangSouSuo
import cn.ms.pages.replica.pages.ActivitySouSuo
import cn.ms.pages.replica.pages.ActivityZhuBo
import cn.ms.pages.replica.pages.ActivityZhuanJi
import cn.ms.pages.replica.pages.FrameJiLu
import cn.ms.pages.replica.pages.FremeTuiJian
import cn.ms.pages.replica.pages.ActivitySaoMaErWei
import cn.ms.pages.replica.pages.ActivityYinYueBenDi
import cn.ms.pages.replica.ui.adapter.BookItem
import cn.ms.pages.replica.ui.adapter.ChapterItem
import cn.ms.pages.replica.ui.adapter.ItemAdapter
import cn.ms.pages.replica.ui.adapter.JiLuDeleteItem
import cn.ms.pages.replica.ui.adapter.TextItem
import cn.ms.pages.replica.ui.adapter.YinYueItem
import cn.ms.pages.replica.ui.content.PageArgs
import cn.ms.pages.replica.ui.settings.Prefs
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The pages bound by PageContent: each test opens the page's Activity and reads what it shows. */
@RunWith(RobolectricTestRunner::class)
class PageContentTest {

    /**
     * A getter, so the context is fetched from the current Robolectric environment on each use.
     */
    private val app: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * The seed is awaited and at least 48 books must be readable before the Activity is built, so
     * the page's first query already sees the seeded data.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T {
        ReplicaApp.awaitSeed()
        until { ServiceLocator.books(app).countSync() >= 48 }
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Builds the row through the adapter and clicks that view, so the click listener the row
     * itself sets is the one that runs.
     */
    private fun ListView.click(position: Int) = adapter.getView(position, null, this).performClick()

    @Test
    fun searchByKeywordShowsHitsHotWordsAndHistory() {
        // toKeyword puts 剑 in the Intent, so the page searches as soon as it opens.
        val a = open(ActivitySouSuo::class.java, PageArgs.toKeyword(Intent(app, ActivitySouSuo::class.java), "剑"))
        val results = a.findViewById<ListView>(R.id.searchItemListId)
        until { results.adapter != null }
        val titles = items<BookItem>(results).map { it.title }
        // containsAll is used because the hits may include other titles and their order is not
        // checked.
        assertTrue(titles.containsAll(listOf("剑起苍梧", "剑冢")))
        // The hot-word list holds exactly 10 entries.
        assertEquals(10, items<TextItem>(a.findViewById(R.id.searchNameListId)).size)

        // Typing a new keyword and tapping souSuoId searches again.
        a.findViewById<EditText>(R.id.editTextId).setText("长安")
        a.findViewById<TextView>(R.id.souSuoId).performClick()
        until { items<BookItem>(results).any { it.title == "长安十二坊" } }
        // After that search, 长安 is the first history entry, so the newest search comes first.
        assertEquals("长安", items<TextItem>(a.findViewById(R.id.souSuoLiShiListId)).first().text)
    }

    @Test
    fun emptyKeywordShowsHotBooks() {
        val a = open(ActivitySouSuo::class.java)
        val results = a.findViewById<ListView>(R.id.searchItemListId)
        until { results.adapter != null }
        val hot = ServiceLocator.books(app).hotSync(20).map { it.title }
        // With no keyword, the last hot.size rows must equal hotSync(20) in the same order; rows
        // above them are not checked.
        assertEquals(hot, items<BookItem>(results).map { it.title }.takeLast(hot.size))
    }

    @Test
    fun favouritesPageListsFavouriteBooks() {
        val a = open(ActivityShouCangSouSuo::class.java)
        val results = a.findViewById<ListView>(R.id.searchItemListId)
        until { results.adapter != null }
        val favs = ServiceLocator.books(app).favoritesSync().map { it.title }
        // Without at least one favourite the comparison below would prove nothing.
        assertTrue(favs.isNotEmpty())
        assertEquals(favs, items<BookItem>(results).map { it.title }.takeLast(favs.size))
    }

    @Test
    fun localBookListOpensTheAlbumPage() {
        val a = open(ActivityAiKanShu1BenDi::class.java)
        val list = a.findViewById<ListView>(R.id.lieBiaoId)
        until { list.adapter != null }
        val n = ServiceLocator.books(app).allSync().size
        // The header counts every book in the store, imported ones included.
        assertEquals("本地书 · $n 本", a.findViewById<TextView>(R.id.boSearchTitleId).text.toString())
        val first = items<BookItem>(list)[0]
        list.click(0)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ActivityZhuanJi::class.java.name, next.component?.className)
        // Clicking row 0 starts ActivityZhuanJi with that row's book id. The 0L default would show
        // up if the extra were missing.
        assertEquals(first.id, next.getLongExtra(PageArgs.EXTRA_BOOK_ID, 0L))
    }

    @Test
    fun albumListsChaptersReversesAndTogglesFavourite() {
        // Book id 1 is the seeded 剑起苍梧.
        val a = open(ActivityZhuanJi::class.java, PageArgs.toBook(Intent(app, ActivityZhuanJi::class.java), 1L))
        val list = a.findViewById<ListView>(R.id.albumListId)
        until { list.adapter != null }
        val catalog = ServiceLocator.chapters(app).catalogSync(1L)
        assertEquals("剑起苍梧", a.findViewById<TextView>(R.id.zhuanJiTitleId).text.toString())
        assertEquals(catalog.map { it.title }, items<ChapterItem>(list).map { it.title })

        // After paiXuId the first row is the catalogue's last chapter, so the order is reversed.
        a.findViewById<android.view.View>(R.id.paiXuId).performClick()
        assertEquals(catalog.last().title, items<ChapterItem>(a.findViewById(R.id.albumListId))[0].title)

        // Toggled twice, the favourite flag ends as it began, so the shared database is left as
        // other tests expect it.
        val before = ServiceLocator.books(app).findByIdSync(1L)!!.isFavorite
        a.findViewById<android.view.View>(R.id.shouCangImageId).performClick()
        assertEquals(!before, ServiceLocator.books(app).findByIdSync(1L)!!.isFavorite)
        a.findViewById<android.view.View>(R.id.shouCangImageId).performClick()
        assertEquals(before, ServiceLocator.books(app).findByIdSync(1L)!!.isFavorite)
    }

    @Test
    fun anAlbumPageBroughtBackToTheFrontPlaysItsOwnBook() {
        // Two album pages exist at once: book 3's is stopped, book 8's is opened, and book 3's
        // comes back to the front. Its 播放 label must start the player with book 3, not with the
        // book of the page opened last.
        ReplicaApp.awaitSeed()
        val album3 = Robolectric.buildActivity(ActivityZhuanJi::class.java, PageArgs.toBook(Intent(app, ActivityZhuanJi::class.java), 3L)).setup()
        album3.pause().stop()
        open(ActivityZhuanJi::class.java, PageArgs.toBook(Intent(app, ActivityZhuanJi::class.java), 8L))
        album3.restart().resume()                     // back to book 3's album page
        views(album3.get().window.decorView).filterIsInstance<TextView>().first { it.text.toString() == "播放" }.performClick()
        val player = shadowOf(album3.get()).nextStartedActivity
        assertEquals(ActivityAiBoFang::class.java.name, player.component?.className)
        assertEquals(3L, player.getLongExtra(PageArgs.EXTRA_BOOK_ID, 0L))
    }

    @Test
    fun historyDeletePageListsRecentBooks() {
        val a = open(ActivityJiLuDelete::class.java)
        val list = a.findViewById<ListView>(R.id.listId)
        until { list.adapter != null }
        // The delete page lists recentSync(50) in order, by book title.
        val recent = ServiceLocator.histories(app).recentSync(50).map { it.book.title }
        assertTrue(recent.isNotEmpty())
        assertEquals(recent, items<JiLuDeleteItem>(list).map { it.title })
    }

    @Test
    fun recordsTabShowsHistoryAndFavouritePages() {
        val a = open(FrameJiLu::class.java)
        val hist = a.findViewById<TextView>(R.id.liShiTextId)
        // The label only takes the 历史（n） form once the counts are loaded.
        until { hist.text.startsWith("历史（") }
        // The records tab counts recentSync(30), a different limit from the delete page's 50.
        val recent = ServiceLocator.histories(app).recentSync(30)
        val favs = ServiceLocator.books(app).favoritesSync()
        assertEquals("历史（${recent.size}）", hist.text.toString())
        assertEquals("收藏（${favs.size}）", a.findViewById<TextView>(R.id.shouCangTextId).text.toString())

        val pager = a.findViewById<ViewPager>(R.id.viewrpager)
        // Six pages, and the pager opens on page 1.
        assertEquals(6, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
        // instantiateItem builds a page's ListView directly, so any page can be read without
        // swiping to it.
        fun page(i: Int) = items<BookItem>(pager.adapter!!.instantiateItem(pager, i) as ListView).map { it.id }
        assertEquals(recent.map { it.book.id }, page(1))

        // After shouCangTextId is tapped, page 1 lists the favourites and page 4 only the finished
        // ones.
        a.findViewById<TextView>(R.id.shouCangTextId).performClick()
        assertEquals(favs.map { it.id }, page(1))
        assertEquals(favs.filter { it.isFinished }.map { it.id }, page(4))
    }

    @Test
    fun joinedNarratorPageShowsItsListAndFiltersIt() {
        val a = open(ActivityZhuBo::class.java)
        val list = a.findViewById<ListView>(R.id.searchItemListId)
        until { list.adapter != null }
        // The first six rows are these narrators in this order.
        assertEquals(listOf("阿箬", "沈砚", "老周", "云不归", "林晚", "程一刀"), items<TextItem>(list).map { it.text }.take(6))
        a.findViewById<EditText>(R.id.editTextId).setText("林")
        a.findViewById<View>(R.id.souSuoId).performClick()
        assertEquals(listOf("林晚"), items<TextItem>(list).map { it.text })
        // A query of one space brings back all six rows, so blank input does not filter.
        a.findViewById<EditText>(R.id.editTextId).setText(" ")
        a.findViewById<View>(R.id.souSuoId).performClick()
        assertEquals(6, items<TextItem>(list).size)
    }

    @Test
    fun recommendFilterChipRebuildsCategoryPagesWithSerialBooksOnly() {
        val a = open(FremeTuiJian::class.java)
        val pager = a.findViewById<ViewPager>(R.id.viewrpager)
        until { pager.adapter != null }
        val all = ServiceLocator.books(app).allSync()
        // The category of page 0 is the first non-empty category in sorted order.
        val cat = all.map { it.category }.filter { it.isNotEmpty() }.distinct().sorted().first()
        fun page0() = items<BookItem>(pager.adapter!!.instantiateItem(pager, 0) as ListView).map { it.id }
        assertEquals(all.filter { it.category == cat }.map { it.id }, page0())

        val chips = a.findViewById<RecyclerView>(R.id.leiMuErId)
        // The chip RecyclerView has no size in the test, so it is measured and laid out at
        // 1080×200 to create its child views before child 1 is clicked.
        chips.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        chips.layout(0, 0, 1080, 200)
        chips.getChildAt(1).performClick()   // 连载
        // After the chip, page 0 keeps only books of that category that are serial and not
        // finished.
        assertEquals(all.filter { it.category == cat && it.isSerial && !it.isFinished }.map { it.id }, page0())
    }

    @Test
    fun scanPageWithoutAScanShowsItsEmptyState() {
        val a = open(ActivitySaoMaErWei::class.java)
        val text = a.findViewById<TextView>(R.id.textId)
        // Shown only when there is no scan record.
        until { text.text.startsWith("还没有扫描记录") }
        assertEquals("扫码结果", a.findViewById<TextView>(R.id.boSearchTitleId).text.toString())
    }

    @Test
    fun localMusicSortsByNameOrBySizeAsTheSortModeSays() {
        val dir = File(app.filesDir, "music").apply { mkdirs() }
        // Sizes are chosen so name order (a, b, c) and size order differ.
        mapOf("b.mp3" to 300, "a.mp3" to 100, "c.mp3" to 200).forEach { (n, size) -> File(dir, n).writeBytes(ByteArray(size)) }
        fun shown(mode: Int): List<String> {
            // The mode is saved before a new page opens, so each page reads the mode set just
            // before it.
            Prefs.setInt(app, "listSortMode", mode)
            val list = open(ActivityYinYueBenDi::class.java).findViewById<ListView>(R.id.albumListId)
            until { list.adapter != null }
            return items<YinYueItem>(list).map { it.title }
        }
        assertEquals(listOf("a.mp3", "b.mp3", "c.mp3"), shown(1))
        // Mode 2 orders by size, largest first: b at 300, c at 200, a at 100.
        assertEquals(listOf("b.mp3", "c.mp3", "a.mp3"), shown(2))
    }
}
