/*
 * Room DAO for per-book playback progress in table history, with blocking Sync methods and suspend
 * methods that run the same SQL. Saves use REPLACE, and with the unique bookId index on history a
 * second save for the same book deletes the old row and inserts the new one instead of adding a
 * duplicate, which is why findByBook reads at most one row. The recent queries join history to
 * books and alias h.updatedAt as playedAt so Room can fill RecentBook, embedding every book column
 * beside the progress fields.
 */
package cn.ms.pages.replica.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * [DAO] —— HistoryDao 对外提供的数据库操作能力。
 */
@Dao
interface HistoryDao {
    /** 保存/更新播放进度（冲突覆盖）。 */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveSync(history: HistoryEntity)

    /** 保存/更新播放进度（挂起）。 */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(history: HistoryEntity)

    /** 查某书的播放进度。 */
    @Query("SELECT * FROM history WHERE bookId = :bookId LIMIT 1")
    fun findByBookSync(bookId: Long): HistoryEntity?

    /** 查某书的播放进度（挂起）。 */
    @Query("SELECT * FROM history WHERE bookId = :bookId LIMIT 1")
    suspend fun findByBook(bookId: Long): HistoryEntity?

    /** 最近播放：关联书籍信息，按 updatedAt 降序。 */
    @Query("""
        SELECT b.*, h.chapterId, h.chapterIndex, h.position, h.updatedAt AS playedAt
        FROM history h INNER JOIN books b ON b.id = h.bookId
        ORDER BY h.updatedAt DESC LIMIT :limit
    """)
    /**
     * The inner join drops history rows whose book no longer exists in books; limit caps the list,
     * e.g. 10 returns the ten most recently updated books.
     */
    fun recentSync(limit: Int): List<RecentBook>

    /** 最近播放流（观察变化）。 */
    @Query("""
        SELECT b.*, h.chapterId, h.chapterIndex, h.position, h.updatedAt AS playedAt
        FROM history h INNER JOIN books b ON b.id = h.bookId
        ORDER BY h.updatedAt DESC
    """)
    /**
     * Room re-emits this Flow whenever history or books change; without a LIMIT it lists every
     * played book.
     */
    fun observeRecent(): Flow<List<RecentBook>>

    /** 最近播放流（可指定条数）。 */
    @Query("""
        SELECT b.*, h.chapterId, h.chapterIndex, h.position, h.updatedAt AS playedAt
        FROM history h INNER JOIN books b ON b.id = h.bookId
        ORDER BY h.updatedAt DESC LIMIT :limit
    """)
    /**
     * Same join and order as observeRecent, but each emission holds at most limit rows.
     */
    fun observeRecentLimit(limit: Int): Flow<List<RecentBook>>

    /** 删除某书播放历史。 */
    @Query("DELETE FROM history WHERE bookId = :bookId")
    suspend fun deleteByBook(bookId: Long)

    /** 清空全部播放历史。 */
    @Query("DELETE FROM history")
    suspend fun deleteAll()

    /** 批量保存播放进度。 */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveAllSync(histories: List<HistoryEntity>)

    /** 播放历史条数。 */
    @Query("SELECT COUNT(*) FROM history")
    fun countSync(): Int

    /** 播放历史条数（挂起）。 */
    @Query("SELECT COUNT(*) FROM history")
    suspend fun count(): Int
}
