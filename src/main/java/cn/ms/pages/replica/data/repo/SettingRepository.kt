/*
 * Keeps every setting as a string under its key in SettingDao; typed getters parse that text and
 * fall back to the caller's default when the key is missing or unparseable, and typed setters
 * store the value's toString output. Most operations come as a suspend call plus a blocking Sync
 * twin.
 */
package cn.ms.pages.replica.data.repo

import cn.ms.pages.replica.data.db.SettingDao
import cn.ms.pages.replica.data.db.SettingEntity
import kotlinx.coroutines.flow.Flow

class SettingRepository(private val settingDao: SettingDao) {

    suspend fun get(key: String, default: String = ""): String =
        settingDao.get(key) ?: default

    fun getSync(key: String, default: String = ""): String =
        settingDao.getSync(key) ?: default

    /**
     * Non-numeric or out-of-range text, such as "12a" or "9999999999", gives null from
     * toIntOrNull, so the default is returned.
     */
    suspend fun getInt(key: String, default: Int = 0): Int =
        settingDao.get(key)?.toIntOrNull() ?: default

    fun getIntSync(key: String, default: Int = 0): Int =
        settingDao.getSync(key)?.toIntOrNull() ?: default

    /**
     * Strict parsing accepts only lowercase "true" or "false"; stored "TRUE" or "1" returns the
     * default.
     */
    suspend fun getBoolean(key: String, default: Boolean = false): Boolean =
        settingDao.get(key)?.toBooleanStrictOrNull() ?: default

    fun getBooleanSync(key: String, default: Boolean = false): Boolean =
        settingDao.getSync(key)?.toBooleanStrictOrNull() ?: default

    suspend fun put(key: String, value: String) =
        settingDao.put(SettingEntity(key, value))

    fun putSync(key: String, value: String) =
        settingDao.putSync(SettingEntity(key, value))

    suspend fun putInt(key: String, value: Int) =
        put(key, value.toString())

    suspend fun putBoolean(key: String, value: Boolean) =
        put(key, value.toString())

    fun allSync(): List<SettingEntity> =
        settingDao.allSync()

    fun observeAll(): Flow<List<SettingEntity>> =
        settingDao.observeAll()

    suspend fun remove(key: String) =
        settingDao.remove(key)

    suspend fun count(): Int =
        settingDao.count()

    fun countSync(): Int =
        settingDao.countSync()
}
