package cn.ms.pages.replica.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 章节元数据 + 可选缓存正文。
 * - 阅读器拉目录只查 (id, index, title)；点进某章按 id 取 content。
 * - downloaded=true 表示已缓存（离线可读）。
 */
@Entity(
    tableName = "chapters",
    indices = [Index("book_id"), Index("chapter_index")],
)
/**
 * index orders the catalog, and prev/next look up index - 1 and index + 1. With a gap in the
 * numbering, a neighbour lookup returns null.
 */
data class ChapterEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "book_id") val bookId: Long,
    @ColumnInfo(name = "chapter_index") val index: Int,
    val title: String,
    val content: String,            // 正文（原文/脚本文本）
    val url: String = "",           // 章节原链接（可为空）
    val downloaded: Boolean = false,//是否下载
    @ColumnInfo(name = "word_count") val wordCount: Int = 0//这章的字数，计算总字数用
)
