/*
 * Robolectric tests that drive the download manager, cache manager, backup export and local music
 * pages through their buttons and dialogs. They check the effects on disk, in the database and in
 * the latest toast. Downloads made on the album page and a file written through RemoteCache feed
 * the manager page. The backup is exported, the tables emptied and the zip restored. Music files
 * are created in the first folder of PageContent.musicDirs and then renamed, moved and deleted.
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
import cn.ms.pages.replica.feature.importer.BackupManager
import cn.ms.pages.replica.feature.source.RemoteCache
import cn.ms.pages.replica.pages.ActivityDaoChuDb
import cn.ms.pages.replica.pages.ActivityHuanCunGuanLi
import cn.ms.pages.replica.pages.ActivityXiaZaiGuanLi
import cn.ms.pages.replica.pages.ActivityYinYueBenDi
import cn.ms.pages.replica.pages.ActivityZhuanJiXiaZai
import cn.ms.pages.replica.ui.adapter.DownloadItem
import cn.ms.pages.replica.ui.adapter.ItemAdapter
import cn.ms.pages.replica.ui.adapter.XiaZaiLeiBiaoItem
import cn.ms.pages.replica.ui.adapter.YinYueItem
import cn.ms.pages.replica.ui.content.PageArgs
import cn.ms.pages.replica.ui.content.PageContent
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Downloads, caches, backup and local music, each through its page and buttons. */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Depth-first search for the first view of cls. When text is given, the view is cast to
     * TextView and must show exactly that text, so text suits only TextView kinds.
     */
    private fun <T : View> find(v: View, cls: Class<T>, text: String? = null): T? = when {
        cls.isInstance(v) && (text == null || (v as TextView).text.toString() == text) -> cls.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), cls, text) }
        else -> null
    }

    /**
     * The !! makes a missing label fail the test at once.
     */
    private fun tap(a: Activity, text: String) = find(a.window.decorView, Button::class.java, text)!!.performClick()

    /** Picks [item] in the latest list dialog, then types [name] into the input dialog and confirms. */
    private fun pickAndType(item: Int, name: String? = null) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        // Idling lets the item click open the next dialog before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // With no name, picking the item is the whole step, as in the move dialog.
        if (name == null) return
        val input = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        find(input.window!!.decorView, EditText::class.java)!!.setText(name)
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun downloadManagerListsDownloadedChaptersAndRemoteCacheAndDeletes() {
        val album = open(ActivityZhuanJiXiaZai::class.java, PageArgs.toBook(Intent(ctx, ActivityZhuanJiXiaZai::class.java), 1L))
        val albumList = album.findViewById<ListView>(R.id.albumListId)
        until { albumList.adapter != null }
        // The first two undownloaded chapters of book 1 are checked and downloaded, so the manager
        // page has local chapters to list.
        val first = items<XiaZaiLeiBiaoItem>(albumList).withIndex().filter { it.value.size == "未缓存" }.take(2)
        first.forEach { albumList.adapter.getView(it.index, null, albumList).performClick() }
        tap(album, "批量下载")
        // One remote chapter under key k1 is what the manager page lists first, as 远程书 · k1.
        RemoteCache.write(ctx, "k1", 0, "远程第一章")

        val a = open(ActivityXiaZaiGuanLi::class.java)
        val list = a.findViewById<ListView>(R.id.listId)
        until { list.adapter != null }
        val shown = items<DownloadItem>(list)
        assertEquals("远程书 · k1", shown.first().title)
        assertTrue(first.all { f -> shown.any { it.title == "#${f.value.id}" } })
        assertTrue(a.findViewById<TextView>(R.id.tiShiId).text.contains("远程缓存 1 本"))

        // Row 0 is that remote entry, so deleting it removes both its cache file and its row.
        list.adapter.getView(0, null, list).findViewById<View>(R.id.deleteJiLuId).performClick()
        assertFalse(RemoteCache.file(ctx, "k1", 0).exists())
        assertTrue(items<DownloadItem>(a.findViewById(R.id.listId)).none { it.title.startsWith("远程书") })

        // tasks is read before xiaZaiDeleteClick clears book 1's downloads, so the toast's count
        // can be checked.
        val tasks = ServiceLocator.downloads(ctx).byBookSync(1L).size
        a.xiaZaiDeleteClick(list)
        assertTrue(ServiceLocator.downloads(ctx).byBookSync(1L).isEmpty())
        assertEquals("已删除 $tasks 条下载记录", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun eachCacheButtonClearsItsOwnFolder() {
        val a = open(ActivityHuanCunGuanLi::class.java)
        // One file per cache folder; other/d sits outside the three named folders.
        val files = listOf("image_cache/a", "tts/b", "import/c", "other/d").map { p ->
            File(ctx.cacheDir, p).apply { parentFile!!.mkdirs(); writeText("x") }
        }
        // Button i clears only its own folder. After tap 0 the exists list is false, true, true,
        // true, and after 清理缓存 all four are gone.
        for ((i, label) in listOf("图片缓存", "朗读缓存", "文件缓存", "清理缓存").withIndex()) {
            tap(a, label)
            assertEquals(files.indices.map { it > i }, files.map { it.exists() })
        }
        // other/d is rewritten so 全部清理 has something to remove.
        files[3].apply { parentFile!!.mkdirs(); writeText("x") }
        tap(a, "全部清理")
        assertFalse(files[3].exists())
    }

    @Test
    fun exportedBackupRestoresBooksAndChapters() {
        // The rows are read before export so they can be compared with the restored ones.
        val books = ServiceLocator.books(ctx).allSync()
        val chapters = ServiceLocator.chapters(ctx).catalogSync(books.first().id)
        val a = open(ActivityDaoChuDb::class.java)
        tap(a, "导出备份")
        // The test waits for the 已导出 toast before looking for the single longniu-backup- file.
        until { ShadowToast.getTextOfLatestToast().startsWith("已导出") }
        val zip = a.getExternalFilesDir(null)!!.listFiles()!!.single { it.name.startsWith("longniu-backup-") }

        // Books are cleared through the repository and chapters by raw SQL, so both tables are
        // empty before the restore.
        runBlocking { ServiceLocator.books(ctx).deleteAll() }
        ServiceLocator.database(ctx).openHelper.writableDatabase.execSQL("DELETE FROM chapters")
        assertEquals(0, ServiceLocator.books(ctx).countSync())

        // With replace = true, the ids, titles and chapter titles must come back in the same
        // order.
        val r = runBlocking { BackupManager(ctx).restore(zip, replace = true) }
        assertTrue(r.message, r.ok)
        assertEquals(books.map { it.id to it.title }, ServiceLocator.books(ctx).allSync().map { it.id to it.title })
        assertEquals(chapters.map { it.title }, ServiceLocator.chapters(ctx).catalogSync(books.first().id).map { it.title })

        // A row that can't go back into the cleared table (no title) rolls the whole restore back.
        val broken = File(ctx.filesDir, "broken.zip").apply {
            // The zip holds only a books table whose single row has a null title.
            ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("tables/books.json")); it.write("[{\"id\": 1, \"title\": null}]".toByteArray()) }
        }
        assertFalse(runBlocking { BackupManager(ctx).restore(broken, replace = true) }.ok)
        // After the failed restore the library from the earlier restore is still whole.
        assertEquals(books.size, ServiceLocator.books(ctx).countSync())

        val notBackup = File(ctx.filesDir, "note.txt").apply { writeText("不是备份") }
        // A plain text file yields no table data, and restore reports 备份包里没有表数据.
        val bad = runBlocking { BackupManager(ctx).restore(notBackup) }
        assertFalse(bad.ok)
        assertEquals("备份包里没有表数据", bad.message)
    }

    @Test
    fun localMusicListsRenamesMovesAndDeletes() {
        val empty = open(ActivityYinYueBenDi::class.java)
        until { empty.findViewById<ListView>(R.id.albumListId).adapter != null }
        // With no audio yet, the page shows the hint starting 把音频放进.
        assertTrue(empty.findViewById<TextView>(R.id.wjjTextId).text.startsWith("把音频放进"))

        val dir = PageContent.musicDirs(ctx).first().apply { mkdirs() }
        File(dir, "a.mp3").writeText("aa")
        File(dir, "b.ogg").writeText("b")
        File(dir, "note.txt").writeText("not audio")
        // shown() opens a fresh page each time, so the list is read again from the folders;
        // note.txt is not listed.
        fun shown(): List<String> {
            val p = open(ActivityYinYueBenDi::class.java)
            val list = p.findViewById<ListView>(R.id.albumListId)
            until { list.adapter != null }
            return items<YinYueItem>(list).map { it.title }.sorted()
        }
        assertEquals(listOf("a.mp3", "b.ogg"), shown())

        val a = open(ActivityYinYueBenDi::class.java)
        tap(a, "重命名")
        // Item 0 is a.mp3, which is renamed to c.mp3.
        pickAndType(0, "c.mp3")
        assertEquals(listOf("b.ogg", "c.mp3"), shown())
        tap(a, "重命名")
        pickAndType(0, "c.mp3")   // b.ogg onto c.mp3
        // A rename onto an existing name fails with a toast and leaves c.mp3 holding aa.
        assertEquals("重命名失败：c.mp3" to "aa", ShadowToast.getTextOfLatestToast() to File(dir, "c.mp3").readText())

        tap(a, "新建文件夹")
        // Idle so the folder-name dialog is open before it is fetched.
        shadowOf(Looper.getMainLooper()).idle()
        val input = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        find(input.window!!.decorView, EditText::class.java)!!.setText("专辑")
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(File(dir, "专辑").isDirectory)

        tap(a, "移动")
        pickAndType(0)   // b.ogg goes to the next music folder
        assertFalse(File(dir, "b.ogg").exists())
        // The second music folder is filesDir/music. shown() still lists b.ogg, so the pages read
        // both folders.
        assertTrue(File(File(ctx.filesDir, "music"), "b.ogg").exists())
        assertEquals(listOf("b.ogg", "c.mp3"), shown())

        tap(a, "删除")
        // 删除 removes both listed audio files, one in each folder, while note.txt stays.
        assertEquals("已删除 2 个音频", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), shown())
        assertTrue(File(dir, "note.txt").exists())

        // A move onto a file of the same name in the other music folder moves nothing.
        val kept = File(File(ctx.filesDir, "music"), "d.mp3").apply { writeText("旧") }
        File(dir, "d.mp3").writeText("新")
        tap(a, "移动")
        pickAndType(0)
        // The move fails with 移动失败 and the file already there keeps 旧.
        assertEquals("移动失败" to "旧", ShadowToast.getTextOfLatestToast() to kept.readText())
    }
}
