package cn.ms.pages.replica.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * [播放历史] —— 记录每本书最后播放的章节与进度（表 history）。
 */
@Entity(tableName = "history", indices = [Index(value = ["bookId"], unique = true)])
data class HistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val bookId: Long,
    val chapterId: Long,
    val chapterIndex: Int,
    val position: Int = 0,
    val durationMs: Long = 0,
    val updatedAt: Long = 0,
)
