/*
 * Reads and writes the chapters table for a reader. Catalog queries project only id, chapter_index
 * and title into ChapterTitle, so the list never loads the content column; findContent or findById
 * then fetch one chapter's body on demand. book_id ties each chapter to its book, and
 * chapter_index orders chapters within it. prev and next look for exactly index minus or plus one,
 * so a gap in the indices gives null.
 */
package cn.ms.pages.replica.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChapterDao {

	// ---------- 目录 ----------

	/** 按原顺序拉目录（轻量列表，不含 content） */
	@Query("SELECT id, chapter_index, title FROM chapters WHERE book_id = :bookId ORDER BY chapter_index ASC")
	fun observeCatalog(bookId: Long): Flow<List<ChapterTitle>>

	/**
	 * The projected column names must match ChapterTitle's fields, with chapter_index mapped to
	 * chapterIndex, for Room to build each item.
	 */
	@Query("SELECT id, chapter_index, title FROM chapters WHERE book_id = :bookId ORDER BY chapter_index ASC")
	fun catalogSync(bookId: Long): List<ChapterTitle>

	/**
	 * Returns 0 for a book with no chapters.
	 */
	@Query("SELECT COUNT(*) FROM chapters WHERE book_id = :bookId")
	suspend fun countByBook(bookId: Long): Int

	@Query("SELECT COUNT(*) FROM chapters WHERE book_id = :bookId")
	fun countByBookSync(bookId: Long): Int

	// ---------- 正文 ----------

	@Query("SELECT * FROM chapters WHERE id = :chapterId LIMIT 1")
	fun findByIdSync(chapterId: Long): ChapterEntity?

	@Query("SELECT * FROM chapters WHERE id = :chapterId LIMIT 1")
	suspend fun findById(chapterId: Long): ChapterEntity?

	@Query("SELECT * FROM chapters WHERE book_id = :bookId AND chapter_index = :index LIMIT 1")
	fun findByIndexSync(bookId: Long, index: Int): ChapterEntity?

	@Query("SELECT * FROM chapters WHERE book_id = :bookId AND chapter_index = :index LIMIT 1")
	suspend fun findByIndex(bookId: Long, index: Int): ChapterEntity?

	/** 取正文字段（阅读器按需取） */
	@Query("SELECT content FROM chapters WHERE id = :chapterId LIMIT 1")
	fun findContentSync(chapterId: Long): String?

	@Query("SELECT content FROM chapters WHERE id = :chapterId LIMIT 1")
	suspend fun findContent(chapterId: Long): String?

	@Query("SELECT COUNT(*) FROM chapters WHERE downloaded = 1")
	fun downloadedCountSync(): Int

	/** 全库章节数 */
	@Query("SELECT COUNT(*) FROM chapters")
	fun countSync(): Int

	@Query("SELECT COUNT(*) FROM chapters")
	suspend fun count(): Int

	/** 全库累计字数 */
	@Query("SELECT SUM(word_count) FROM chapters")
	fun totalWordsSync(): Long

	/** 上一章/下一章：按章节下标查邻居 */
	@Query("SELECT * FROM chapters WHERE book_id = :bookId AND chapter_index = :index - 1 LIMIT 1")
	suspend fun prev(bookId: Long, index: Int): ChapterEntity?

	@Query("SELECT * FROM chapters WHERE book_id = :bookId AND chapter_index = :index + 1 LIMIT 1")
	suspend fun next(bookId: Long, index: Int): ChapterEntity?

	// ---------- 写入 ----------

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	suspend fun insert(chapter: ChapterEntity): Long

	/**
	 * Rows passed with id 0 are treated as new and get generated ids. Only rows that carry an
	 * existing id replace that row.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	fun insertAllSync(chapters: List<ChapterEntity>)

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	suspend fun insertAll(chapters: List<ChapterEntity>)

	/** 标记章节已缓存（离线可读） */
	@Query("UPDATE chapters SET downloaded = :downloaded WHERE id = :chapterId")
	suspend fun setDownloaded(chapterId: Long, downloaded: Boolean)

	@Query("UPDATE chapters SET downloaded = :downloaded WHERE id = :chapterId")
	fun setDownloadedSync(chapterId: Long, downloaded: Boolean)

	/**
	 * Removes every chapter of the book, cached content included. Download rows for those chapters
	 * stay in downloads until DownloadDao deletes them.
	 */
	@Query("DELETE FROM chapters WHERE book_id = :bookId")
	suspend fun deleteByBook(bookId: Long)
}
