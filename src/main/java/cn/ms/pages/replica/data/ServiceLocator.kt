package cn.ms.pages.replica.data

import android.content.Context

import cn.ms.pages.replica.data.db.AppDatabase
import cn.ms.pages.replica.data.repo.BookRepository
import cn.ms.pages.replica.data.repo.ChapterRepository
import cn.ms.pages.replica.data.repo.DownloadRepository
import cn.ms.pages.replica.data.repo.HistoryRepository
import cn.ms.pages.replica.data.repo.SettingRepository
import cn.ms.pages.replica.data.repo.SourceRepository

/**
 * 应用级轻量服务定位器。
 */
object ServiceLocator {

	/**
	 * Volatile plus the double check inside the lock means only the first init stores a context,
	 * and other threads see it.
	 */
	@Volatile
	private var appContext: Context? = null

	/**
	 * 注入应用 Context 并初始化数据库句柄。
	 *
	 * @param context 任意 Context（内部取 applicationContext）
	 */
	fun init(context: Context) {
		// Later init calls keep the stored context but still open the database.
		if (appContext == null) {
			synchronized(this) {
				if (appContext == null) {
					appContext = context.applicationContext
				}
			}
		}
		// 预先打开数据库句柄
		database(context)
	}

	/**
	 * 取应用上下文（优先用各获取方法传入的 context）。
	 *
	 * @param context 调用点 Context，可空
	 * @return 应用级 Context
	 */
	private fun ctx(context: Context?): Context {
		// A context passed by the caller always wins; the stored one is only a fallback, and with
		// neither this throws.
		return context?.applicationContext
			?: appContext
			?: throw IllegalArgumentException("ServiceLocator 尚未初始化：先调用 ServiceLocator.init(context)")
	}

	/**
	 * 库实例（单例）。
	 *
	 * @param context 兜底 Context
	 * @return AppDatabase 单例
	 */
	fun database(context: Context? = null): AppDatabase {
		return AppDatabase.get(ctx(context))
	}

	/**
	 * 书籍仓库。
	 *
	 * @param context 兜底 Context
	 * @return 书籍仓库
	 */
	fun books(context: Context? = null): BookRepository {
		val db = database(context)
		// A new repository is built on every call, so callers should not rely on getting the same
		// instance.
		return BookRepository(db.bookDao(), db.historyDao())
	}

	/**
	 * 章节仓库。
	 *
	 * @param context 兜底 Context
	 * @return 章节仓库
	 */
	fun chapters(context: Context? = null): ChapterRepository =
		ChapterRepository(database(context).chapterDao())

	/**
	 * 历史仓库。
	 *
	 * @param context 兜底 Context
	 * @return 历史仓库
	 */
	fun histories(context: Context? = null): HistoryRepository =
		HistoryRepository(database(context).historyDao())

	/**
	 * 书源仓库。
	 *
	 * @param context 兜底 Context
	 * @return 书源仓库
	 */
	fun sources(context: Context? = null): SourceRepository =
		SourceRepository(database(context).sourceDao())

	/**
	 * 下载仓库。
	 *
	 * @param context 兜底 Context
	 * @return 下载仓库
	 */
	fun downloads(context: Context? = null): DownloadRepository =
		DownloadRepository(database(context).downloadDao())

	/**
	 * 配置仓库。
	 *
	 * @param context 兜底 Context
	 * @return 配置仓库
	 */
	fun settings(context: Context? = null): SettingRepository =
		SettingRepository(database(context).settingDao())

	/**
	 * 清空业务数据：依次删除下载、历史、书籍记录。
	 *
	 * @param context 兜底 Context
	 */
	suspend fun wipeBusinessData(context: Context? = null) {
		// Books are deleted last, after downloads and history. Chapters, sources and settings are
		// left untouched.
		val db = database(context)
		db.downloadDao().deleteAll()
		db.historyDao().deleteAll()
		db.bookDao().deleteAll()
	}
}
