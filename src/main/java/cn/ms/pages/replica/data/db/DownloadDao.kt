/*
 * Tracks download tasks in the downloads table. Each row is keyed by id and linked to a book and
 * chapter through book_id and chapter_id. A task is written whole through upsert. updateProgress
 * then advances it while bytes arrive, and updateState records a change of state or the local file
 * path. Both stamp updated_at, which orders the list queries newest first.
 */
package cn.ms.pages.replica.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadDao {

    /**
     * Returns the row id. With REPLACE, an existing row with the same id is deleted and
     * reinserted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(task: DownloadEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertSync(task: DownloadEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAllSync(tasks: List<DownloadEntity>)

    /**
     * progress stores a byte count. State numbers are chosen by callers (DownloadEntity.STATE_*).
     */
    @Query("UPDATE downloads SET state = :state, progress = :bytes, updated_at = :updatedAt WHERE id = :id")
    suspend fun updateProgress(id: Long, state: Int, bytes: Long, updatedAt: Long)

    /**
     * Sets state and local path together and leaves progress unchanged.
     */
    @Query("UPDATE downloads SET state = :state, local_path = :path, updated_at = :updatedAt WHERE id = :id")
    suspend fun updateState(id: Long, state: Int, path: String, updatedAt: Long)

    @Query("SELECT * FROM downloads ORDER BY updated_at DESC")
    fun observeAll(): Flow<List<DownloadEntity>>

    @Query("SELECT * FROM downloads ORDER BY updated_at DESC")
    fun allSync(): List<DownloadEntity>

    @Query("SELECT * FROM downloads WHERE book_id = :bookId ORDER BY chapter_id ASC")
    fun observeByBook(bookId: Long): Flow<List<DownloadEntity>>

    @Query("SELECT * FROM downloads WHERE book_id = :bookId ORDER BY chapter_id ASC")
    fun byBookSync(bookId: Long): List<DownloadEntity>

    @Query("SELECT COUNT(*) FROM downloads")
    suspend fun count(): Int

    @Query("SELECT COUNT(*) FROM downloads")
    fun countSync(): Int

    /** 统计各状态数量 */
    @Query("SELECT COUNT(*) FROM downloads WHERE state = :state")
    fun countByStateSync(state: Int): Int

    /** 按状态过滤 */
    @Query("SELECT * FROM downloads WHERE state = :state ORDER BY updated_at DESC")
    fun byStateSync(state: Int): List<DownloadEntity>

    /** 全库已完成下载的累计字节数 */
    @Query("SELECT SUM(size_bytes) FROM downloads WHERE state = 2")
    fun downloadedBytesSync(): Long

    /**
     * Returns null when the book and chapter pair has no task row. With LIMIT 1, only the first
     * match comes back if several exist.
     */
    @Query("SELECT * FROM downloads WHERE book_id = :bookId AND chapter_id = :chapterId LIMIT 1")
    suspend fun find(bookId: Long, chapterId: Long): DownloadEntity?

    @Query("DELETE FROM downloads WHERE chapter_id = :chapterId")
    fun deleteByChapterSync(chapterId: Long)

    @Query("DELETE FROM downloads WHERE book_id = :bookId")
    suspend fun deleteByBook(bookId: Long)

    @Query("DELETE FROM downloads")
    suspend fun deleteAll()
}
