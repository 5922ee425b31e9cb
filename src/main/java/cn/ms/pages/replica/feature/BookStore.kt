/*
 * Defines suspend-only storage operations for books, their chapter lists and text, reading
 * progress and favorites; lookups return nullable results, so callers must handle absent books,
 * chapters or progress.
 */
package cn.ms.pages.replica.feature

/**
 * 书架/目录/进度存储的最小接口。
 */
interface BookStore {
    suspend fun findByTitle(title: String): ReaderBook?
    suspend fun findBook(bookId: Long): ReaderBook?
    suspend fun allBooks(): List<ReaderBook>
    suspend fun catalog(bookId: Long): List<ReaderChapterMeta>
    suspend fun chapter(bookId: Long, index: Int): ReaderChapter?
    suspend fun progress(bookId: Long): ReaderProgress?
    suspend fun createBook(draft: BookDraft, chapters: List<Pair<String, String>>): Long
    suspend fun saveProgress(progress: ReaderProgress)
    suspend fun setFavorite(bookId: Long, favorite: Boolean)
}
