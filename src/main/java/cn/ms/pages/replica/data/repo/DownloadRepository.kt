/*
 * Wraps DownloadDao for offline-cache tasks, which are found by book and chapter id or by state.
 * The two progress and state writes stamp System.currentTimeMillis() before handing over to the
 * DAO. State is a plain Int passed through without any check. enqueue returns the Long that the
 * DAO's upsert gives back, while the Sync enqueue forms return nothing.
 */
package cn.ms.pages.replica.data.repo

import cn.ms.pages.replica.data.db.DownloadDao
import cn.ms.pages.replica.data.db.DownloadEntity
import kotlinx.coroutines.flow.Flow

/**
 * 离线缓存仓库。
 *
 * @property downloadDao 下载任务 DAO
 */
class DownloadRepository(private val downloadDao: DownloadDao) {
    /** 入队（或更新）任务。 */
    suspend fun enqueue(task: DownloadEntity): Long = downloadDao.upsert(task)

    /** 入队（同步）。 */
    fun enqueueSync(task: DownloadEntity) {
        // Blocks the caller until the upsert returns, and unlike enqueue it gives no result back.
        downloadDao.upsertSync(task)
    }

    /** 批量入队（同步）。 */
    fun enqueueAllSync(tasks: List<DownloadEntity>) {
        downloadDao.upsertAllSync(tasks)
    }

    /** 更新状态 + 进度。 */
    suspend fun updateProgress(id: Long, state: Int, bytes: Long) {
        // The timestamp is taken when this method is called, not when the DAO write finishes. The
        // state and bytes values reach the DAO unchanged.
        downloadDao.updateProgress(id, state, bytes, System.currentTimeMillis())
    }

    /** 完成 / 失败回写。 */
    suspend fun updateState(id: Long, state: Int, path: String = "") {
        // The path is optional, so a failure can be written without one and the default value is
        // stored.
        downloadDao.updateState(id, state, path, System.currentTimeMillis())
    }

    /** 某书下载任务（同步）。 */
    fun byBookSync(bookId: Long): List<DownloadEntity> = downloadDao.byBookSync(bookId)

    /** 某书下载任务（流）。 */
    fun observeByBook(bookId: Long): Flow<List<DownloadEntity>> = downloadDao.observeByBook(bookId)

    /** 按状态查任务（同步）。 */
    fun byStateSync(state: Int): List<DownloadEntity> = downloadDao.byStateSync(state)

    /** 全部任务（同步快照）。 */
    fun allSync(): List<DownloadEntity> = downloadDao.allSync()

    /** 全部任务（流）。 */
    fun observeAll(): Flow<List<DownloadEntity>> = downloadDao.observeAll()

    /** 拿单个任务。 */
    suspend fun find(bookId: Long, chapterId: Long) = downloadDao.find(bookId, chapterId)

    /** 删某书全部下载任务。 */
    suspend fun deleteByBook(bookId: Long) {
        // Deletes this book's task rows only. The chapters' downloaded flags in ChapterRepository
        // are left as they are.
        downloadDao.deleteByBook(bookId)
    }

    /** 删单个章节任务（同步）。 */
    fun deleteByChapterSync(chapterId: Long) {
        // The key here is chapterId alone, while find needs bookId and chapterId together.
        downloadDao.deleteByChapterSync(chapterId)
    }

    /** 清空全部任务。 */
    suspend fun deleteAll() {
        // Removes every task row whatever its state.
        downloadDao.deleteAll()
    }

    /** 任务总数。 */
    suspend fun count(): Int = downloadDao.count()

    /** 任务总数（同步快照）。 */
    fun countSync(): Int = downloadDao.countSync()

    /** 某状态数量（同步）。 */
    fun countByStateSync(state: Int): Int = downloadDao.countByStateSync(state)

    /** 已下载总字节（同步快照）。 */
    fun downloadedBytesSync(): Long = downloadDao.downloadedBytesSync()
}
