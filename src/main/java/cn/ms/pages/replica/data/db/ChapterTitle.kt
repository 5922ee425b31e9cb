package cn.ms.pages.replica.data.db

import androidx.room.ColumnInfo

/** 目录轻量投影（不含正文，目录 Tab 用） */
data class ChapterTitle(
    val id: Long,
    @ColumnInfo(name = "chapter_index") val chapterIndex: Int,
    val title: String,
)
