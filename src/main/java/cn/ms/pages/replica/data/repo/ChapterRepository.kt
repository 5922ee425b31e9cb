/*
 * Passes chapter reads and writes straight through to ChapterDao, with a suspend form and a
 * blocking Sync form for most operations. Several methods leave their return type to inference, so
 * the type and nullability they give callers follow whatever ChapterDao declares. Reading moves by
 * a chapter's index within its book: findByIndex, prev and next all take the bookId together with
 * an index. The catalog returns ChapterTitle rows, and the body text is fetched separately through
 * contentOf by chapter id.
 */
package cn.ms.pages.replica.data.repo

import cn.ms.pages.replica.data.db.ChapterDao
import cn.ms.pages.replica.data.db.ChapterEntity
import cn.ms.pages.replica.data.db.ChapterTitle
import kotlinx.coroutines.flow.Flow

/**
 * 章节仓库。
 *
 * @property chapterDao 章节 DAO
 */
class ChapterRepository(private val chapterDao: ChapterDao) {
    /** 章节目录（流）。 */
    fun observeCatalog(bookId: Long): Flow<List<ChapterTitle>> = chapterDao.observeCatalog(bookId)

    /** 章节目录（同步快照）。 */
    fun catalogSync(bookId: Long): List<ChapterTitle> = chapterDao.catalogSync(bookId)

    /** 按书内序号拿章节。 */
    suspend fun findByIndex(bookId: Long, index: Int) = chapterDao.findByIndex(bookId, index)

    /** 按书内序号拿章节（同步）。 */
    fun findByIndexSync(bookId: Long, index: Int) = chapterDao.findByIndexSync(bookId, index)

    /** 按 ID 拿章节。 */
    suspend fun findById(chapterId: Long) = chapterDao.findById(chapterId)

    /** 按 ID 拿章节（同步）。 */
    fun findByIdSync(chapterId: Long) = chapterDao.findByIdSync(chapterId)

    /** 取正文。 */
    suspend fun contentOf(chapterId: Long) = chapterDao.findContent(chapterId)

    /** 取正文（同步）。 */
    fun contentOfSync(chapterId: Long) = chapterDao.findContentSync(chapterId)

    /** 取上一章。 */
    suspend fun prev(bookId: Long, index: Int) = chapterDao.prev(bookId, index)

    /** 取下一章。 */
    suspend fun next(bookId: Long, index: Int) = chapterDao.next(bookId, index)

    /** 批量保存章节。 */
    suspend fun saveAll(chapters: List<ChapterEntity>) {
        // The chapters go to the DAO in one call, and nothing here checks that they belong to one
        // book.
        chapterDao.insertAll(chapters)
    }

    /** 批量保存章节（同步）。 */
    fun saveAllSync(chapters: List<ChapterEntity>) {
        // Blocks the calling thread until the DAO's insert returns.
        chapterDao.insertAllSync(chapters)
    }

    /** 标记章节已下载。 */
    suspend fun setDownloaded(chapterId: Long, downloaded: Boolean) {
        // This flag lives on the chapter row and is written separately from the task rows in
        // DownloadRepository. Nothing here keeps the two in step.
        chapterDao.setDownloaded(chapterId, downloaded)
    }

    /** 标记章节已下载（同步）。 */
    fun setDownloadedSync(chapterId: Long, downloaded: Boolean) {
        // Same write as setDownloaded, done by blocking the caller instead of suspending.
        chapterDao.setDownloadedSync(chapterId, downloaded)
    }

    /** 删除某书全部章节。 */
    suspend fun deleteByBook(bookId: Long) {
        // Removes only chapter rows. The book row and its download tasks are deleted through their
        // own repositories.
        chapterDao.deleteByBook(bookId)
    }

    /** 某书章节数。 */
    suspend fun countByBook(bookId: Long): Int = chapterDao.countByBook(bookId)

    /** 某书章节数（同步）。 */
    fun countByBookSync(bookId: Long): Int = chapterDao.countByBookSync(bookId)

    /** 章节总数。 */
    suspend fun count(): Int = chapterDao.count()

    /** 章节总数（同步快照）。 */
    fun countSync(): Int = chapterDao.countSync()

    /** 全部章节总字数（同步）。 */
    fun totalWordsSync(): Long = chapterDao.totalWordsSync()

    /** 已下载章节数（同步）。 */
    fun downloadedCountSync(): Int = chapterDao.downloadedCountSync()
}
