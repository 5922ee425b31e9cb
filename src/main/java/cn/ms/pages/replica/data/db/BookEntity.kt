package cn.ms.pages.replica.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 书籍元数据（有声 + 小说共用）。
 * - isSerial = true：有声模式（tracks = 集数）；false：纯小说模式。
 * - sourceId/category：解析源与分类。
 */
@Entity(
	tableName = "books",
	indices = [
		Index(value = arrayOf("updated_at"), unique = false),
		Index(value = arrayOf("is_top"), unique = false),
		Index(value = arrayOf("source_id"), unique = false),
		Index(value = arrayOf("category"), unique = false),
	]
)
/**
 * Booleans are stored as 0/1 integer columns. core drives the hot ranking and favorite order, and
 * word_count feeds the SUM in totalWordsSync.
 */
data class BookEntity(
	@PrimaryKey val id: Long,
	val title: String,
	val author: String,
	val narrator: String,
	@ColumnInfo(name = "cover_path") val coverPath: String = "",     // 本地封面路径（可为空）
	val intro: String = "",
	@ColumnInfo(name = "is_serial") val isSerial: Boolean = true,   // true=有声（连载）；false=纯小说
	val core: Long = 0L,            // 热度
	val tracks: Int = 0,            // 总集数（纯小说可为 0）
	@ColumnInfo(name = "last_chapter") val lastChapter: String = "", // 最新章节
	@ColumnInfo(name = "source_id") val sourceId: Long = 0L,        // 所属解析源
	@ColumnInfo(name = "updated_at") val updatedAt: Long = 0L,      // 最近更新时间戳
	@ColumnInfo(name = "is_favorite") val isFavorite: Boolean = false,//是否收藏
	@ColumnInfo(name = "is_top") val isTop: Boolean = false,//是否置顶
	@ColumnInfo(name = "is_finished") val isFinished: Boolean = false,//是否完结
	val category: String = "",//分类
	@ColumnInfo(name = "word_count") val wordCount: Long = 0//总字数
)
