/*
 * Adapts Room-backed book, chapter and history repositories to the BookStore interface, so callers
 * exchange only feature-layer types such as ReaderBook, ReaderChapterMeta and ReaderProgress.
 * Reads go through the matching repository and pass through private extension mappers, and
 * progress is written back through the reverse mapper. createBook generates an id, saves one
 * BookEntity, then saves one ChapterEntity per supplied title/body pair. The companion object
 * supplies the id generator and a factory that builds the repositories from AppDatabase.
 */
package cn.ms.pages.replica.feature

import android.content.Context
import cn.ms.pages.replica.data.db.AppDatabase
import cn.ms.pages.replica.data.db.BookEntity
import cn.ms.pages.replica.data.db.ChapterEntity
import cn.ms.pages.replica.data.db.HistoryEntity
import cn.ms.pages.replica.data.repo.BookRepository
import cn.ms.pages.replica.data.repo.ChapterRepository
import cn.ms.pages.replica.data.repo.HistoryRepository
import java.util.concurrent.atomic.AtomicInteger

/**
 * 基于 Room 的 [BookStore] 实现 —— 包装书籍、章节、历史三个 Repository。
 *
 * `createBook` 负责组装 BookEntity + 批量 ChapterEntity 入库。
 *
 * 设计：feature 层 ↔ data 层转换集中在本类内部，调用方只见 [ReaderBook]。
 */
class RoomBookStore(
    private val bookRepo: BookRepository,
    private val chapterRepo: ChapterRepository,
    private val historyRepo: HistoryRepository,
) : BookStore {

    override suspend fun findBook(bookId: Long): ReaderBook? =
        bookRepo.findById(bookId)?.toReaderBook()

    override suspend fun allBooks(): List<ReaderBook> =
        bookRepo.allSync().map { it.toReaderBook() }

    /**
     * Only a result whose title equals the argument exactly is returned, and the first such match
     * wins; if none match, the result is null.
     */
    override suspend fun findByTitle(title: String): ReaderBook? =
        bookRepo.searchSync(title).firstOrNull { it.title == title }?.toReaderBook()

    override suspend fun catalog(bookId: Long): List<ReaderChapterMeta> =
        chapterRepo.catalogSync(bookId).map {
            // Catalog rows are built without a word count, so each wordCount keeps its default of
            // 0.
            ReaderChapterMeta(id = it.id, index = it.chapterIndex, title = it.title)
        }

    override suspend fun chapter(bookId: Long, index: Int): ReaderChapter? =
        chapterRepo.findByIndex(bookId, index)?.toReaderChapter()

    override suspend fun progress(bookId: Long): ReaderProgress? =
        historyRepo.of(bookId)?.toReaderProgress()

    override suspend fun saveProgress(progress: ReaderProgress) {
        historyRepo.save(progress.toHistoryEntity())
    }

    override suspend fun createBook(
        draft: BookDraft,
        chapters: List<Pair<String, String>>,
    ): Long {
        val bookId = nextBookId()
        // Counts non-whitespace characters only, summed as Long; a body of "ab c" contributes 3.
        val totalWordCount = chapters.sumOf { it.second.count { c -> !c.isWhitespace() }.toLong() }
        val now = System.currentTimeMillis()
        // Takes the last chapter's title, falling back to an empty string when the chapter list is
        // empty.
        val last = chapters.lastOrNull()?.first ?: ""
        // Arguments are positional, so their order must match BookEntity's constructor parameters;
        // chapters.size is passed as the chapter count.
        val entity = BookEntity(
            bookId,
            draft.title,
            draft.author,
            draft.narrator,
            draft.coverPath,
            draft.intro,
            false,
            0L,
            chapters.size,
            last,
            0L,
            now,
            false,
            false,
            true,
            draft.category,
            totalWordCount,
        )
        bookRepo.save(entity)
        // Chapters are saved after the book and carry its bookId; index is the zero-based position
        // in the supplied list.
        chapterRepo.saveAll(
            chapters.mapIndexed { i, (t, body) ->
                ChapterEntity(
                    index = i,
                    bookId = bookId,
                    title = t,
                    content = body,
                    wordCount = body.count { c -> !c.isWhitespace() },
                )
            },
        )
        return bookId
    }

    override suspend fun setFavorite(bookId: Long, favorite: Boolean) {
        bookRepo.setFavorite(bookId, favorite)
    }

    // ---------- mapping ----------
    private fun BookEntity.toReaderBook() = ReaderBook(
        id = id,
        title = title,
        author = author,
        coverPath = coverPath,
        category = category,
        chapterCount = tracks,
        wordCount = wordCount,
        isFavorite = isFavorite,
    )

    private fun ChapterEntity.toReaderChapter() = ReaderChapter(
        id = id,
        bookId = bookId,
        index = index,
        title = title,
        content = content,
    )

    /**
     * The entity's position field carries the reader's charOffset; the reverse mapper below writes
     * it back into position, so the two stay symmetric.
     */
    private fun HistoryEntity.toReaderProgress() = ReaderProgress(
        bookId = bookId,
        chapterId = chapterId,
        chapterIndex = chapterIndex,
        charOffset = position,
        durationMs = durationMs,
        updatedAt = updatedAt,
    )

    private fun ReaderProgress.toHistoryEntity() = HistoryEntity(
        bookId = bookId,
        chapterId = chapterId,
        chapterIndex = chapterIndex,
        position = charOffset,
        durationMs = durationMs,
        updatedAt = updatedAt,
    )

    companion object {
        /** 简单 id 生成 —— 时间戳左移 12 位，低 12 位放自增序号。 */
        private val seq = AtomicInteger(0)
        // Shifts the millisecond time left 12 bits and ORs in the counter masked to 0–4095; for
        // example, time 1 with counter 5 gives 4096 | 5 = 4101.
        fun nextBookId(): Long =
            (System.currentTimeMillis() shl 12) or (seq.getAndIncrement().toLong() and 0xFFF)

        fun create(context: Context): RoomBookStore {
            val db = AppDatabase.get(context)
            // The same historyDao instance is handed to both BookRepository and HistoryRepository.
            return RoomBookStore(
                bookRepo = BookRepository(db.bookDao(), db.historyDao()),
                chapterRepo = ChapterRepository(db.chapterDao()),
                historyRepo = HistoryRepository(db.historyDao()),
            )
        }
    }
}
