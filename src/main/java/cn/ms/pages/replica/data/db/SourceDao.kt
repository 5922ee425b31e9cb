package cn.ms.pages.replica.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * [DAO] —— SourceDao 对外提供的数据库操作能力。
 */
@Dao
interface SourceDao {
    /** 插入书源（冲突覆盖），返回新行 id。 */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(source: SourceEntity): Long

    /** 批量插入。 */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(sources: List<SourceEntity>)

    /** 全部书源（响应式）。 */
    @Query("SELECT * FROM source ORDER BY sort ASC, id ASC")
    fun observeAll(): Flow<List<SourceEntity>>

    /** 全部书源（同步）。 */
    @Query("SELECT * FROM source ORDER BY sort ASC, id ASC")
    fun allSync(): List<SourceEntity>

    /** 仅启用的书源（同步）。 */
    @Query("SELECT * FROM source WHERE enabled = 1 ORDER BY sort ASC, id ASC")
    fun enabledSync(): List<SourceEntity>

    /** 按类型查询书源。 */
    @Query("SELECT * FROM source WHERE type = :type ORDER BY sort ASC, id ASC")
    fun byTypeSync(type: String): List<SourceEntity>

    /** 按 id 查询。 */
    @Query("SELECT * FROM source WHERE id = :sourceId")
    fun findByIdSync(sourceId: Long): SourceEntity?

    /** 按 id 查询（挂起）。 */
    @Query("SELECT * FROM source WHERE id = :sourceId")
    suspend fun findById(sourceId: Long): SourceEntity?

    /** 更新启用状态。 */
    @Query("UPDATE source SET enabled = :enabled WHERE id = :sourceId")
    suspend fun setEnabled(sourceId: Long, enabled: Boolean)

    /** 更新规则 JSON。 */
    @Query("UPDATE source SET ruleJson = :ruleJson WHERE id = :sourceId")
    suspend fun setRule(sourceId: Long, ruleJson: String)

    /** 删除书源。 */
    @Query("DELETE FROM source WHERE id = :sourceId")
    suspend fun deleteById(sourceId: Long)

    /** 批量插入（同步）。 */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAllSync(sources: List<SourceEntity>)

    /** 书源条数。 */
    @Query("SELECT COUNT(*) FROM source")
    fun countSync(): Int

    /** 书源条数（挂起）。 */
    @Query("SELECT COUNT(*) FROM source")
    suspend fun count(): Int
}
