/*
 * Puts BookDao and HistoryDao behind one object for the book screens, and passes each call to a
 * DAO without caching or holding any state of its own. Most reads come in pairs: a Flow that
 * re-emits as the data changes, and a Sync form that returns one list while blocking the caller.
 * Writes come as a suspend form and a blocking form. Only the two search methods and
 * toggleFavorite add logic of their own. Recent reading history is read through HistoryDao, and
 * everything else goes to BookDao.
 */
package cn.ms.pages.replica.data.repo

import cn.ms.pages.replica.data.db.BookDao
import cn.ms.pages.replica.data.db.BookEntity
import cn.ms.pages.replica.data.db.HistoryDao
import cn.ms.pages.replica.data.db.RecentBook
import kotlinx.coroutines.flow.Flow

/**
 * 书籍仓库。
 *
 * @property bookDao 书籍 DAO
 * @property historyDao 阅读历史 DAO
 */
class BookRepository(
    private val bookDao: BookDao,
    private val historyDao: HistoryDao
) {
    /** 全部书（流）。 */
    fun observeAll(): Flow<List<BookEntity>> = bookDao.observeAll()

    /** 全部书（同步快照）。 */
    fun allSync(): List<BookEntity> = bookDao.allSync()

    /** 分页全部书。 */
    suspend fun page(limit: Int, offset: Int): List<BookEntity> = bookDao.page(limit, offset)

    /** 收藏书（流）。 */
    fun observeFavorites(): Flow<List<BookEntity>> = bookDao.observeFavorites()

    /** 收藏书（同步快照）。 */
    fun favoritesSync(): List<BookEntity> = bookDao.favoritesSync()

    /** 按分类拉书（流）。 */
    fun observeByCategory(category: String): Flow<List<BookEntity>> =
        bookDao.observeByCategory(category)

    /** 按分类拉书（同步快照）。 */
    fun byCategorySync(category: String): List<BookEntity> = bookDao.byCategorySync(category)

    /** 按书源拉书。 */
    suspend fun bySource(sourceId: Long): List<BookEntity> = bookDao.bySource(sourceId)

    /** 热门书（流）。 */
    fun observeHot(limit: Int = 20): Flow<List<BookEntity>> = bookDao.observeHot(limit)

    /** 热门书（同步快照）。 */
    fun hotSync(limit: Int = 20): List<BookEntity> = bookDao.hotSync(limit)

    /** 最近更新的书（流）。 */
    fun observeRecentUpdate(limit: Int = 20): Flow<List<BookEntity>> =
        bookDao.observeRecentUpdate(limit)

    /** 最近更新的书（同步快照）。 */
    fun recentUpdateSync(limit: Int = 20): List<BookEntity> = bookDao.recentUpdateSync(limit)

    /** 搜索本地书（流），关键字先去掉首尾空白。 */
    fun observeSearch(keyword: String): Flow<List<BookEntity>> =
        bookDao.observeSearch(keyword.trim())

    /** 搜索本地书（同步快照），关键字先去掉首尾空白。 */
    fun searchSync(keyword: String): List<BookEntity> = bookDao.searchSync(keyword.trim())

    /** 按 ID 拿书。 */
    suspend fun findById(bookId: Long): BookEntity? = bookDao.findById(bookId)

    /** 按 ID 拿书（同步）。 */
    fun findByIdSync(bookId: Long): BookEntity? = bookDao.findByIdSync(bookId)

    /** 保存 / 替换书。 */
    suspend fun save(book: BookEntity) {
        // The suspend form must be called from a coroutine, while saveSync below does the same
        // write by blocking the calling thread until the DAO returns.
        bookDao.insert(book)
    }

    /** 保存 / 替换书（同步）。 */
    fun saveSync(book: BookEntity) {
        bookDao.insertSync(book)
    }

    /** 批量保存。 */
    suspend fun saveAll(books: List<BookEntity>) {
        // All of the list is handed to the DAO in one call rather than being saved row by row
        // here.
        bookDao.insertAll(books)
    }

    /** 批量保存（同步）。 */
    fun saveAllSync(books: List<BookEntity>) {
        bookDao.insertAllSync(books)
    }

    /** 收藏 / 取消收藏，返回切换后的收藏状态。 */
    suspend fun toggleFavorite(bookId: Long): Boolean {
        // The toggle runs first, so the read on the next line sees the state it left behind.
        bookDao.toggleFavorite(bookId)
        // When no book has this id, findById yields null, the safe call yields null, and `== true`
        // turns that into false. A missing book is therefore reported as not favorited instead of
        // throwing.
        return bookDao.findById(bookId)?.isFavorite == true
    }

    /** 设置收藏状态。 */
    suspend fun setFavorite(bookId: Long, favorite: Boolean) {
        // Unlike toggleFavorite, this writes the given value and does not read the row back.
        bookDao.setFavorite(bookId, favorite)
    }

    /** 设置收藏状态（同步）。 */
    fun setFavoriteSync(bookId: Long, favorite: Boolean) {
        bookDao.setFavoriteSync(bookId, favorite)
    }

    /** 设置置顶状态。 */
    suspend fun setTop(bookId: Long, top: Boolean) {
        // The pinned flag is written on its own and does not touch the favorite flag.
        bookDao.setTop(bookId, top)
    }

    /** 设置置顶状态（同步）。 */
    fun setTopSync(bookId: Long, top: Boolean) {
        bookDao.setTopSync(bookId, top)
    }

    /** 删除一本书。 */
    suspend fun delete(bookId: Long) {
        // Only BookDao is called here. Chapter, download and history rows for the same book are
        // removed through ChapterRepository.deleteByBook, DownloadRepository.deleteByBook and
        // HistoryRepository.clear if the caller wants them gone too.
        bookDao.deleteById(bookId)
    }

    /** 删除一本书（同步）。 */
    fun deleteSync(bookId: Long) {
        bookDao.deleteByIdSync(bookId)
    }

    /** 清空全部书。 */
    suspend fun deleteAll() {
        // Empties only what BookDao covers and does not call HistoryDao.
        bookDao.deleteAll()
    }

    /** 最近阅读历史（流）。 */
    fun observeRecent(limit: Int = 50): Flow<List<RecentBook>> = historyDao.observeRecentLimit(limit)

    /** 最近阅读历史（同步快照）。 */
    fun recentSync(limit: Int = 50): List<RecentBook> = historyDao.recentSync(limit)

    /** 书籍数量。 */
    suspend fun count(): Int = bookDao.count()

    /** 书籍数量（同步）。 */
    fun countSync(): Int = bookDao.countSync()

    /** 收藏数量（同步）。 */
    fun favoriteCountSync(): Int = bookDao.favoriteCountSync()

    /** 总字数（同步快照）。 */
    fun totalWordsSync(): Long = bookDao.totalWordsSync()
}
