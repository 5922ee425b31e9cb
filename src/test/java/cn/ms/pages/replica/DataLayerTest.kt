/*
 * Robolectric tests of the seeded database and of resource ids. They wait for ReplicaApp's
 * seeding, then count books, chapters, sources, history and finished downloads through
 * ServiceLocator and its DAOs. They also check that a second DemoSeed.seedIfEmpty adds nothing,
 * and inflate activity_main to resolve its ids by name.
 */
package cn.ms.pages.replica

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.RadioGroup
import androidx.test.core.app.ApplicationProvider
import cn.ms.pages.replica.data.ServiceLocator
import cn.ms.pages.replica.data.seed.DemoSeed
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {

    private val app: ReplicaApp get() = ApplicationProvider.getApplicationContext()

    @Test
    fun appStartSeedsTheDemoLibraryOnce() {
        // awaitSeed blocks until seeding is done. The expected counts are 48 books, at least 30
        // chapters each, 6 sources, 12 history rows and 18 downloads in state 2.
        ReplicaApp.awaitSeed()
        val books = ServiceLocator.books(app).countSync()
        val chapters = ServiceLocator.chapters(app).countSync()
        assertEquals(48, books)
        assertTrue(chapters >= 48 * 30)
        assertEquals(6, ServiceLocator.sources(app).countSync())
        assertEquals("48", ServiceLocator.settings(app).getSync("app.seed.books"))
        assertEquals(12, ServiceLocator.database(app).historyDao().countSync())
        assertEquals(18, ServiceLocator.database(app).downloadDao().countByStateSync(2))
        // a second start adds nothing
        assertEquals(0, runBlocking { DemoSeed.seedIfEmpty(app) })
        assertEquals(books, ServiceLocator.books(app).countSync())
        assertEquals(chapters, ServiceLocator.chapters(app).countSync())
    }

    @Test
    fun recentBooksJoinHistoryWithBooks() {
        ReplicaApp.awaitSeed()
        // recentSync(3) returns history rows joined with their book, newest playedAt first.
        val recent = ServiceLocator.database(app).historyDao().recentSync(3)
        assertEquals(3, recent.size)
        assertTrue(recent[0].playedAt >= recent[1].playedAt)
        assertTrue(recent.all { it.book.title.isNotEmpty() })
    }

    @Test
    fun committedIdsResolveAtRunTime() {
        // Inflating with no parent is enough to resolve the ids. The entry names confirm the
        // constants point at the resources named.
        val root = LayoutInflater.from(app).inflate(R.layout.activity_main, null)
        assertNotNull(root.findViewById<RadioGroup>(R.id.tabs_rg))
        assertNotNull(root.findViewById<FrameLayout>(R.id.fragmentId))
        assertEquals("activity_main", app.resources.getResourceEntryName(R.layout.activity_main))
        assertEquals("tabs_rg", app.resources.getResourceEntryName(R.id.tabs_rg))
    }
}
