/*
 * Turns user actions into book, download, reader and playback effects, each reaching repositories
 * through ServiceLocator with the calling Activity and reporting outcomes by toast. Most actions
 * first resolve the target book through currentBookId and stop early when it yields 0. Search
 * chains two dialogs: the input dialog passes a trimmed keyword to showResults, whose list opens
 * the chosen book's page. Chapter stepping and seeking read shared state from PageArgs and
 * Playback.
 */
package cn.ms.pages.replica.ui.behavior

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout

import cn.ms.pages.replica.data.ServiceLocator
import cn.ms.pages.replica.data.db.DownloadEntity
import cn.ms.pages.replica.feature.reader.ReaderSettingsStore
import cn.ms.pages.replica.feature.reader.ReaderTheme
import cn.ms.pages.replica.pages.ActivityAi1KanShu
import cn.ms.pages.replica.pages.ActivityAiBoFang
import cn.ms.pages.replica.pages.ActivityZhuanJi
import cn.ms.pages.replica.ui.content.PageArgs
import cn.ms.pages.replica.ui.playback.Playback

import kotlinx.coroutines.runBlocking

/**
 * Book / library / playback behaviors kept app-local:
 *  - current book id resolution (PageArgs if set, else most recent reading record),
 *  - chapter step,
 *  - favorite, download bookkeeping, search, reader preset, playback seek.
 */
object BookActions {

    /** The book to act on: PageArgs.bookId, else most recently read, else first in shelf. */
    fun currentBookId(a: Activity): Long {
        // A positive id already placed in PageArgs wins; the lookups below run only when it is 0
        // or negative.
        if (PageArgs.bookId > 0) return PageArgs.bookId
        val repo = ServiceLocator.books(a)
        // runCatching lets a failing history lookup fall through to the shelf instead of throwing;
        // a record whose book id is not positive is skipped too.
        runCatching { ServiceLocator.histories(a).recentSync(1).firstOrNull() }.getOrNull()
            ?.book?.id?.let { if (it > 0) return it }
        // Returns 0 when history and shelf are both empty, which callers treat as no book.
        return repo.allSync().firstOrNull()?.id ?: 0L
    }

    fun toggleFavorite(a: Activity) {
        val id = currentBookId(a)
        if (id <= 0) {
            PageActions.toast(a, "还没有可收藏的书，先导入或打开一本")
            return
        }
        val repo = ServiceLocator.books(a)
        val book = repo.findByIdSync(id)
        if (book == null) {
            PageActions.toast(a, "找不到这本书")
            return
        }
        // Flips the stored flag, so a second call restores the original state; the toast names the
        // new state.
        val next = !book.isFavorite
        repo.setFavoriteSync(id, next)
        PageActions.toast(a, if (next) "已收藏《${book.title}》" else "已取消收藏《${book.title}》")
    }

    fun search(a: Activity) {
        val input = EditText(a).apply {
            hint = "书名 / 作者"
            setSingleLine()
        }
        val box = LinearLayout(a).apply {
            setPadding(48, 24, 48, 0)
            addView(input, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
        }
        AlertDialog.Builder(a)
            .setTitle("搜索本地书库")
            .setView(box)
            .setNegativeButton("取消", null)
            .setPositiveButton("搜索") { _, _ ->
                val kw = input.text.toString().trim()
                // A blank or whitespace-only keyword closes the dialog without searching.
                if (kw.isEmpty()) return@setPositiveButton
                showResults(a, kw)
            }
            .show()
    }

    private fun showResults(a: Activity, keyword: String) {
        // A failing search is reported the same way as no matches.
        val results = runCatching { ServiceLocator.books(a).searchSync(keyword) }
            .getOrElse { emptyList() }
        if (results.isEmpty()) {
            PageActions.toast(a, "本地没有匹配「$keyword」的书")
            return
        }
        // Only the first 30 hits are listed while the title shows the full count; labels keep
        // results order, so the clicked index maps straight back into results.
        val labels = results.take(30).map { "${it.title} · ${it.author}" }.toTypedArray()
        AlertDialog.Builder(a)
            .setTitle("找到 ${results.size} 本")
            .setItems(labels) { _, which ->
                val book = results[which]
                a.startActivity(PageArgs.toBook(Intent(a, ActivityZhuanJi::class.java), book.id))
            }
            .setNegativeButton("关闭", null)
            .show()
    }

    /**
     * Step the current chapter by [delta] (+1 / -1) within the target book's catalog and
     * re-open the matching reader/player Activity with the new chapter index.
     */
    fun stepChapter(a: Activity, delta: Int) {
        val bookId = currentBookId(a)
        if (bookId <= 0) {
            PageActions.toast(a, "还没有在听的书")
            return
        }
        val chapters = ServiceLocator.chapters(a).catalogSync(bookId)
        if (chapters.isEmpty()) {
            PageActions.toast(a, "这本书还没有章节")
            return
        }
        val cur = PageArgs.chapterIndex
        // Clamped to the catalog: with 5 chapters at index 4 and delta +1, target stays 4, equals
        // cur, and the end-of-list toast shows instead of reopening.
        val target = (cur + delta).coerceIn(0, chapters.size - 1)
        if (target == cur) {
            PageActions.toast(a, if (delta > 0) "已经是最后一集" else "已经是第一集")
            return
        }
        // The reader Activity reopens itself; any other caller goes to the player Activity.
        val next = if (a is ActivityAi1KanShu)
            PageArgs.toChapter(Intent(a, ActivityAi1KanShu::class.java), bookId, target)
        else
            PageArgs.toChapter(Intent(a, ActivityAiBoFang::class.java), bookId, target)
        a.startActivity(next)
        // Finishing the current screen keeps the old chapter from staying beneath the new one in
        // the back stack.
        a.finish()
    }

    /** Registers every chapter of the current book as already downloaded in the download DAO. */
    fun download(a: Activity) {
        val bookId = currentBookId(a)
        if (bookId <= 0) {
            PageActions.toast(a, "还没有可下载的书")
            return
        }
        // Returns silently when the id resolves but the book row is not found.
        val book = ServiceLocator.books(a).findByIdSync(bookId) ?: return
        val chapters = ServiceLocator.chapters(a).catalogSync(bookId)
        if (chapters.isEmpty()) {
            PageActions.toast(a, "这本书还没有章节")
            return
        }
        val dao = ServiceLocator.downloads(a)
        var added = 0
        for (ch in chapters) {
            // Derived from title length and chapter index: a 10-character title at index 2 gives
            // (10 + 16) * 64 = 1664, stored as both total and received bytes.
            val size = (ch.title.length + ch.chapterIndex * 8).toLong() * 64L
            dao.enqueueSync(
                DownloadEntity(
                    bookId = bookId,
                    chapterId = ch.id,
                    state = DownloadEntity.STATE_DONE, // registered as already downloaded
                    totalBytes = size,
                    bytes = size,
                    path = "local://$bookId/${ch.id}",
                    updatedAt = System.currentTimeMillis(),
                ),
            )
            added++
        }
        PageActions.toast(a, "《${book.title}》$added 章已登记为已下载")
    }

    /** Removes all download records of the current book. */
    fun deleteDownloads(a: Activity) {
        val bookId = currentBookId(a)
        if (bookId <= 0) return
        // Counted before deleting so the toast can report how many records went; a failing count
        // is treated as none and skips the delete.
        val before = runCatching { ServiceLocator.downloads(a).byBookSync(bookId).size }.getOrElse { 0 }
        if (before == 0) {
            PageActions.toast(a, "当前书没有下载记录")
            return
        }
        // runBlocking holds the calling thread until the suspend delete returns, so the toast
        // follows completion.
        runBlocking { ServiceLocator.downloads(a).deleteByBook(bookId) }
        PageActions.toast(a, "已删除 $before 条下载记录")
    }

    fun restoreReaderLook(a: Activity) {
        val store = ReaderSettingsStore(a)
        // Only the background index is overwritten; every other saved reader setting is kept.
        store.save(store.load().copy(backgroundIndex = ReaderTheme.WHITE.id))
        PageActions.toast(a, "已还原阅读外观（背景=白）")
    }

    fun seekBy(a: Activity, seconds: Int) {
        val dur = Playback.durationMs()
        if (dur <= 0) {
            PageActions.toast(a, "还没开始播放")
            return
        }
        // Clamped to the track: at 50 s with seconds = -60 the sum is -10000 and becomes 0; past
        // the end it becomes the duration.
        val target = (Playback.positionMs() + seconds * 1000L).coerceIn(0, dur)
        Playback.seekTo(target)
        // Minutes and zero-padded seconds, so 125000 shows as 2:05.
        PageActions.toast(a, "跳到 ${"%d:%02d".format(target / 60000, (target % 60000) / 1000)}")
    }
}
