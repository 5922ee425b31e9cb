/*
 * Turns reading-progress values into HistoryEntity rows and hands them to HistoryDao, with a
 * suspend form and a blocking form of each write. record and recordSync build the same entity and
 * leave its id at the default. updatedAt is a default argument, so it is read from the clock on
 * each call unless the caller passes it. Reads cover one book's row and a recent list. Here
 * observeRecent takes no limit, while BookRepository.observeRecent calls observeRecentLimit.
 */
package cn.ms.pages.replica.data.repo

import cn.ms.pages.replica.data.db.HistoryDao
import cn.ms.pages.replica.data.db.HistoryEntity
import cn.ms.pages.replica.data.db.RecentBook
import kotlinx.coroutines.flow.Flow

/**
 * 阅读历史仓库。
 *
 * @property historyDao 阅读历史 DAO
 */
class HistoryRepository(private val historyDao: HistoryDao) {
    /** 记录阅读进度（id 取默认值，由库生成）。 */
    suspend fun record(
        bookId: Long,
        chapterId: Long,
        chapterIndex: Int,
        position: Int = 0,
        durationMs: Long = 0L,
        updatedAt: Long = System.currentTimeMillis()
    ) {
        // position and durationMs fall back to 0 when they are left out. A caller that passes
        // updatedAt, for example when replaying stored progress, keeps that time instead of the
        // current one.
        historyDao.save(
            HistoryEntity(
                bookId = bookId,
                chapterId = chapterId,
                chapterIndex = chapterIndex,
                position = position,
                durationMs = durationMs,
                updatedAt = updatedAt
            )
        )
    }

    /** 记录阅读进度（同步）。 */
    fun recordSync(
        bookId: Long,
        chapterId: Long,
        chapterIndex: Int,
        position: Int = 0,
        durationMs: Long = 0L,
        updatedAt: Long = System.currentTimeMillis()
    ) {
        // This builds the same entity as record. A field added to HistoryEntity has to be filled
        // in both places.
        historyDao.saveSync(
            HistoryEntity(
                bookId = bookId,
                chapterId = chapterId,
                chapterIndex = chapterIndex,
                position = position,
                durationMs = durationMs,
                updatedAt = updatedAt
            )
        )
    }

    /** 保存 HistoryEntity。 */
    suspend fun save(history: HistoryEntity) {
        // The entity is stored as given, so its own id and updatedAt are used and no clock is read
        // here.
        historyDao.save(history)
    }

    /** 保存 HistoryEntity（同步）。 */
    fun saveSync(history: HistoryEntity) {
        historyDao.saveSync(history)
    }

    /** 批量落库（同步）。 */
    fun saveAllSync(histories: List<HistoryEntity>) {
        // The whole list goes to the DAO in one call.
        historyDao.saveAllSync(histories)
    }

    /** 某书历史行。 */
    suspend fun of(bookId: Long) = historyDao.findByBook(bookId)

    /** 某书历史行（同步）。 */
    fun ofSync(bookId: Long) = historyDao.findByBookSync(bookId)

    /** 最近阅读列表（流）。 */
    fun observeRecent(): Flow<List<RecentBook>> = historyDao.observeRecent()

    /** 最近阅读（同步快照）。 */
    fun recentSync(limit: Int = 50): List<RecentBook> = historyDao.recentSync(limit)

    /** 清某书历史。 */
    suspend fun clear(bookId: Long) {
        // Clears only this book's history. The book and its chapters stay.
        historyDao.deleteByBook(bookId)
    }

    /** 清空全部历史。 */
    suspend fun clearAll() {
        // Empties all history, which also empties the recent lists read through HistoryDao by both
        // this repository and BookRepository.
        historyDao.deleteAll()
    }

    /** 历史记录数。 */
    suspend fun count(): Int = historyDao.count()

    /** 历史记录数（同步）。 */
    fun countSync(): Int = historyDao.countSync()
}
