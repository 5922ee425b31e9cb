package cn.ms.pages.replica.feature.source

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Parallel chapter download with progress reporting, plus assembly of the cached chapters
 * into one offline text.
 *
 * Downloads a chapter range in parallel (a small pool of workers pulling indices off a queue),
 * caching each chapter via [RemoteCache]. The caller supplies an [onProgress] callback fired on
 * the main thread so the service / UI can drive notifications and the in-app indicator.
 *
 * [assembleOffline] stitches every cached chapter into one plain-text string.
 */
object RemoteDownloader {

    /** Snapshot of an in-flight batch, surfaced through the progress callback. */
    data class Progress(
        val done: Int,
        val failed: Int,
        val total: Int,
        val bytes: Long,
        val currentTitle: String = "",
    ) {
        /**
         * True once every requested index is accounted for as done or failed; with total 0 it is
         * true from the start.
         */
        val finished: Boolean get() = done + failed >= total
    }

    private const val CONCURRENCY = 3

    /**
     * A single chapter fetch is wrapped in [withTimeoutOrNull]; a chapter that does not arrive
     * within this many ms is forfeited and counted as `failed`, and the worker moves on.
     */
    private const val PER_CHAPTER_TIMEOUT_MS = 20_000L

    /**
     * Download the given chapter [indices] of [book], skipping chapters already cached (so
     * re-running "download all" is cheap once done). Returns the final [Progress].
     */
    suspend fun download(
        context: Context,
        book: RemoteBridge.RemoteBook,
        indices: List<Int>,
        source: BookSource,
        onProgress: (Progress) -> Unit = {},
    ): Progress = withContext(Dispatchers.IO) {
        val key = RemoteCache.key(book)
        val pending = indices.filter { RemoteCache.read(context, key, it) == null }
        // Cached chapters count as done up front, e.g. 10 indices with 4 cached start at done = 4
        // with 6 pending.
        var done = indices.size - pending.size      // already-cached chapters count as done
        var failed = 0
        // Starts from every size RemoteCache.state reports for this book key, not only the
        // requested indices.
        var bytes = RemoteCache.state(context, key).values.sum()
        val total = indices.size
        val titleOf = { i: Int -> book.chapters.getOrNull(i)?.name ?: "" }

        fun snapshot(title: String = "") = Progress(done, failed, total, bytes, title)
        // The first report names the first requested chapter, or chapter 0 when indices is empty.
        withContext(Dispatchers.Main) { onProgress(snapshot(titleOf(indices.firstOrNull() ?: 0))) }

        // Shared work queue — workers pull the next pending index.
        val queue = pending.toMutableList()
        val lock = Any()
        // Taking the head under the lock keeps two workers from fetching the same index and hands
        // chapters out in request order.
        fun nextIndex(): Int? = synchronized(lock) { if (queue.isEmpty()) null else queue.removeAt(0) }

        coroutineScope {
            // Worker count is min(3, max(pending, 1)): 0 pending gives one worker that exits at
            // once, 2 pending gives two.
            repeat(CONCURRENCY.coerceAtMost(pending.size.coerceAtLeast(1))) {
                launch {
                    while (true) {
                        val idx = nextIndex() ?: break
                        // An index outside book.chapters is dropped and counted neither done nor
                        // failed.
                        val chapter = book.chapters.getOrNull(idx) ?: continue
                        // A failed or timed-out fetch yields an empty text and counts as failed.
                        val text = withTimeoutOrNull(PER_CHAPTER_TIMEOUT_MS) {
                            // Any thrown exception becomes null, so it ends up as blank text.
                            runCatching { LegadoClient.content(source, chapter.url) }.getOrNull()
                        }.orEmpty()
                        // The counters are shared by the workers, so they change under the lock.
                        if (text.isBlank()) {
                            synchronized(lock) { failed++ }
                        } else {
                            val wrote = RemoteCache.write(context, key, idx, text)
                            // A write reporting 0 or fewer bytes counts as failed.
                            synchronized(lock) { if (wrote > 0) { done++; bytes += wrote } else failed++ }
                        }
                        // Snapshot before switching to Main so the callback sees the counters as
                        // they were at this point.
                        val snap = synchronized(lock) { snapshot(chapter.name) }
                        withContext(Dispatchers.Main) { onProgress(snap) }
                    }
                }
            }
        }
        // The final report has an empty title and is sent even when nothing was pending.
        val result = snapshot()
        withContext(Dispatchers.Main) { onProgress(result) }
        result
    }

    /**
     * Start a background download batch and return a [Job] handle the caller keeps so the user
     * can cancel it. Chapters already cached are preserved, so a follow-up run resumes where it
     * left off. Progress is delivered through [onProgress] on the main thread.
     */
    fun start(
        context: Context,
        book: RemoteBridge.RemoteBook,
        indices: List<Int>,
        source: BookSource,
        scope: CoroutineScope,
        onProgress: (Progress) -> Unit,
    ): Job = scope.launch { download(context, book, indices, source, onProgress) }

    /**
     * Assemble every cached chapter of [book] into one plain-text string, each chapter headed
     * by its name. Chapters not in the cache are skipped.
     */
    fun assembleOffline(context: Context, book: RemoteBridge.RemoteBook): String {
        val key = RemoteCache.key(book)
        val text = StringBuilder()
        book.chapters.forEachIndexed { i, ch ->
            val body = RemoteCache.read(context, key, i) ?: return@forEachIndexed
            // Each chapter adds "name\nbody\n\n" in book order, so a book with no cached chapters
            // yields "".
            text.append(ch.name).append('\n').append(body).append("\n\n")
        }
        return text.toString()
    }
}
