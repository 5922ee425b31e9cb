/*
 * Reads and writes the books table for list screens. Most list queries come in pairs with the same
 * SQL: a Flow variant that re-emits when the table changes, and a Sync variant that returns one
 * snapshot. Lists are ordered pinned first and then newest, or by core descending. Inserts replace
 * rows by primary key, while the flag setters and toggleFavorite change one column of one row by
 * id.
 */
package cn.ms.pages.replica.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface BookDao {

	// ---------- 查询 ----------

	@Query("SELECT * FROM books ORDER BY is_top DESC, updated_at DESC")
	fun observeAll(): Flow<List<BookEntity>>

	/**
	 * is_top DESC puts pinned rows (1) above unpinned ones (0); within each group updated_at DESC
	 * puts the newest first.
	 */
	@Query("SELECT * FROM books ORDER BY is_top DESC, updated_at DESC")
	fun allSync(): List<BookEntity>

	/** 收藏书单（按热度降序排） */
	@Query("SELECT * FROM books WHERE is_favorite = 1 ORDER BY core DESC")
	fun observeFavorites(): Flow<List<BookEntity>>

	@Query("SELECT * FROM books WHERE is_favorite = 1 ORDER BY core DESC")
	fun favoritesSync(): List<BookEntity>

	/** 书库 - 热播排行（按热度降序，取前 N 本） */
	@Query("SELECT * FROM books ORDER BY core DESC LIMIT :limit")
	fun observeHot(limit: Int): Flow<List<BookEntity>>

	@Query("SELECT * FROM books ORDER BY core DESC LIMIT :limit")
	fun hotSync(limit: Int): List<BookEntity>

	/** 书库 - 最近更新（按更新时间降序） */
	@Query("SELECT * FROM books ORDER BY updated_at DESC LIMIT :limit")
	fun observeRecentUpdate(limit: Int): Flow<List<BookEntity>>

	@Query("SELECT * FROM books ORDER BY updated_at DESC LIMIT :limit")
	fun recentUpdateSync(limit: Int): List<BookEntity>

	/** 书库 - 分类筛选 */
	@Query("SELECT * FROM books WHERE category = :category ORDER BY core DESC")
	fun observeByCategory(category: String): Flow<List<BookEntity>>

	@Query("SELECT * FROM books WHERE category = :category ORDER BY core DESC")
	fun byCategorySync(category: String): List<BookEntity>

	/** 按来源查询 */
	@Query("SELECT * FROM books WHERE source_id = :sourceId ORDER BY core DESC")
	suspend fun bySource(sourceId: Long): List<BookEntity>

	/**
	 * Substring match on three columns. An empty keyword becomes '%%', which matches every
	 * non-null value, so all books come back.
	 */
	@Query(
		"""
		SELECT * FROM books
		WHERE title LIKE '%' || :keyword || '%'
		   OR author LIKE '%' || :keyword || '%'
		   OR narrator LIKE '%' || :keyword || '%'
		ORDER BY core DESC
		"""
	)
	fun observeSearch(keyword: String): Flow<List<BookEntity>>

	/** 关键词搜索（标题/作者/主播） */
	@Query(
		"""
		SELECT * FROM books
		WHERE title LIKE '%' || :keyword || '%'
		   OR author LIKE '%' || :keyword || '%'
		   OR narrator LIKE '%' || :keyword || '%'
		ORDER BY core DESC
		"""
	)
	fun searchSync(keyword: String): List<BookEntity>

	/**
	 * Returns null when no book has this id.
	 */
	@Query("SELECT * FROM books WHERE id = :bookId LIMIT 1")
	suspend fun findById(bookId: Long): BookEntity?

	@Query("SELECT * FROM books WHERE id = :bookId LIMIT 1")
	fun findByIdSync(bookId: Long): BookEntity?

	/** 分页查询 */
	@Query("SELECT * FROM books ORDER BY is_top DESC, updated_at DESC LIMIT :limit OFFSET :offset")
	suspend fun page(limit: Int, offset: Int): List<BookEntity>

	@Query("SELECT COUNT(*) FROM books")
	fun countSync(): Int

	@Query("SELECT COUNT(*) FROM books")
	suspend fun count(): Int

	/** 收藏数 */
	@Query("SELECT COUNT(*) FROM books WHERE is_favorite = 1")
	fun favoriteCountSync(): Int

	/** 全库累计字数 */
	@Query("SELECT SUM(word_count) FROM books")
	fun totalWordsSync(): Long

	// ---------- 写入 ----------

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	suspend fun insert(book: BookEntity)

	/**
	 * REPLACE deletes any row with the same id and inserts this one, so every column, including
	 * isFavorite and isTop, takes the passed object's values.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	fun insertSync(book: BookEntity)

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	suspend fun insertAll(books: List<BookEntity>)

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	fun insertAllSync(books: List<BookEntity>)

	/**
	 * Matches by primary key and writes every column; nothing changes if no row has that id.
	 */
	@Update
	suspend fun update(book: BookEntity)

	/** 收藏 / 取消收藏 */
	@Query("UPDATE books SET is_favorite = :favorite WHERE id = :bookId")
	suspend fun setFavorite(bookId: Long, favorite: Boolean)

	/**
	 * The Boolean binds as 1 or 0, the same values the is_favorite = 1 filters test.
	 */
	@Query("UPDATE books SET is_favorite = :favorite WHERE id = :bookId")
	fun setFavoriteSync(bookId: Long, favorite: Boolean)

	/** 置顶 / 取消置顶 */
	@Query("UPDATE books SET is_top = :top WHERE id = :bookId")
	suspend fun setTop(bookId: Long, top: Boolean)

	@Query("UPDATE books SET is_top = :top WHERE id = :bookId")
	fun setTopSync(bookId: Long, top: Boolean)

	/** 切换收藏状态 */
	@Query("UPDATE books SET is_favorite = NOT is_favorite WHERE id = :bookId")
	suspend fun toggleFavorite(bookId: Long)

	@Query("DELETE FROM books WHERE id = :bookId")
	suspend fun deleteById(bookId: Long)

	/**
	 * Only the book row goes; its chapter and download rows are removed separately by
	 * ChapterDao.deleteByBook and DownloadDao.deleteByBook.
	 */
	@Query("DELETE FROM books WHERE id = :bookId")
	fun deleteByIdSync(bookId: Long)

	@Query("DELETE FROM books")
	suspend fun deleteAll()
}
