/*
 * Room entity for one chapter download task in table downloads, where a row is tracked by an
 * integer state code whose constants and display labels sit in the companion object.
 */
package cn.ms.pages.replica.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * [下载任务] —— 章节下载任务。
 */
@Entity(tableName = "downloads")
data class DownloadEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "book_id") val bookId: Long,
    @ColumnInfo(name = "chapter_id") val chapterId: Long,
    /** 0 等待中 / 1 下载中 / 2 已完成 / 3 失败 / 4 已暂停 */
    val state: Int = 0,
    @ColumnInfo(name = "progress") val bytes: Long = 0,
    @ColumnInfo(name = "size_bytes") val totalBytes: Long = 0,
    @ColumnInfo(name = "local_path") val path: String = "",
    @ColumnInfo(name = "updated_at") val updatedAt: Long = 0,
) {
    companion object {
        const val STATE_WAITING = 0
        const val STATE_RUNNING = 1
        const val STATE_DONE = 2
        const val STATE_FAILED = 3
        const val STATE_PAUSED = 4

        /**
         * Turns a stored state code into its Chinese label; any code outside 0..4, e.g. 7, falls
         * to else and yields 未知(7), so an unexpected value still renders instead of throwing.
         */
        fun stateName(state: Int): String = when (state) {
            STATE_WAITING -> "等待中"
            STATE_RUNNING -> "下载中"
            STATE_DONE -> "已完成"
            STATE_FAILED -> "失败"
            STATE_PAUSED -> "已暂停"
            else -> "未知($state)"
        }
    }
}
