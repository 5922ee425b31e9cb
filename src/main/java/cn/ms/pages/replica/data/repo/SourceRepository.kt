/*
 * Passes each call straight to SourceDao, giving callers one place to list, observe, look up,
 * insert, enable, re-rule and delete sources. Suspend methods suit coroutines, and the Sync
 * variants call the DAO's blocking counterparts. observeAll hands back the DAO's Flow unchanged,
 * so when it emits is up to SourceDao.
 */
package cn.ms.pages.replica.data.repo

import cn.ms.pages.replica.data.db.SourceDao
import cn.ms.pages.replica.data.db.SourceEntity
import kotlinx.coroutines.flow.Flow

class SourceRepository(private val sourceDao: SourceDao) {

    fun observeAll(): Flow<List<SourceEntity>> =
        sourceDao.observeAll()

    fun allSync(): List<SourceEntity> =
        sourceDao.allSync()

    fun enabledSync(): List<SourceEntity> =
        sourceDao.enabledSync()

    fun byTypeSync(type: String): List<SourceEntity> =
        sourceDao.byTypeSync(type)

    suspend fun findById(sourceId: Long): SourceEntity? =
        sourceDao.findById(sourceId)

    fun findByIdSync(sourceId: Long): SourceEntity? =
        sourceDao.findByIdSync(sourceId)

    suspend fun saveAll(sources: List<SourceEntity>) =
        sourceDao.insertAll(sources)

    fun saveAllSync(sources: List<SourceEntity>) =
        sourceDao.insertAllSync(sources)

    /**
     * Returns the Long from SourceDao.insert unchanged.
     */
    suspend fun save(source: SourceEntity): Long =
        sourceDao.insert(source)

    suspend fun setEnabled(sourceId: Long, enabled: Boolean) =
        sourceDao.setEnabled(sourceId, enabled)

    /**
     * ruleJson is passed on as given, with no parsing or validation here.
     */
    suspend fun setRule(sourceId: Long, ruleJson: String) =
        sourceDao.setRule(sourceId, ruleJson)

    suspend fun delete(sourceId: Long) =
        sourceDao.deleteById(sourceId)

    suspend fun count(): Int =
        sourceDao.count()

    fun countSync(): Int =
        sourceDao.countSync()
}
