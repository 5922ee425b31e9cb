package cn.ms.pages.replica.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * [DAO] —— SettingDao 对外提供的数据库操作能力。
 */
@Dao
interface SettingDao {
    /** 写入设置（主键冲突覆盖）。 */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putSync(setting: SettingEntity)

    /** 写入设置（挂起）。 */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(setting: SettingEntity)

    /** 按 key 取值。 */
    @Query("SELECT value FROM setting WHERE `key` = :key")
    fun getSync(key: String): String?

    /** 按 key 取值（挂起）。 */
    @Query("SELECT value FROM setting WHERE `key` = :key")
    suspend fun get(key: String): String?

    /** 观察全部设置。 */
    @Query("SELECT * FROM setting")
    fun observeAll(): Flow<List<SettingEntity>>

    /** 按 key 删除设置。 */
    @Query("DELETE FROM setting WHERE `key` = :key")
    suspend fun remove(key: String)

    /** 批量写入设置。 */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putAllSync(settings: List<SettingEntity>)

    /** 获取全部设置。 */
    @Query("SELECT * FROM setting")
    fun allSync(): List<SettingEntity>

    /** 设置条数。 */
    @Query("SELECT COUNT(*) FROM setting")
    fun countSync(): Int

    /** 设置条数（挂起）。 */
    @Query("SELECT COUNT(*) FROM setting")
    suspend fun count(): Int
}
