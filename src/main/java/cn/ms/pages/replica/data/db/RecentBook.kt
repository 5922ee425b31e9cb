package cn.ms.pages.replica.data.db

import androidx.room.Embedded

/**
 * [最近播放项] —— 历史 + 书籍信息的组合。
 */
data class RecentBook(
    @Embedded val book: BookEntity,
    val chapterId: Long,
    val chapterIndex: Int,
    val position: Int,
    val playedAt: Long,
)
