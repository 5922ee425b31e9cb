/*
 * Declares the Room database over six entity tables and hands out one shared instance per process
 * through get(), which builds it on first call from the application context. Callers reach each
 * table through the abstract DAO getters, which Room implements.
 */
package cn.ms.pages.replica.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * App 数据库（Room）。
 */
@Database(
    entities = [SourceEntity::class,
		HistoryEntity::class,
		DownloadEntity::class,
		BookEntity::class,
		ChapterEntity::class,
		SettingEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun sourceDao(): SourceDao
    abstract fun historyDao(): HistoryDao
    abstract fun downloadDao(): DownloadDao

	abstract fun bookDao(): BookDao
	abstract fun chapterDao(): ChapterDao
	abstract fun settingDao(): SettingDao

    companion object {
        const val DB_NAME = "longniu.db"

        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once built, and the second
         * check inside synchronized stops two threads that passed the first check together from
         * building two databases.
         */
        fun get(ctx: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: build(ctx.applicationContext).also { INSTANCE = it }
            }

        /**
         * Main-thread queries are allowed so the DAOs' plain *Sync methods can run on the UI
         * thread without Room throwing.
         */
        private fun build(ctx: Context): AppDatabase =
            Room.databaseBuilder(ctx, AppDatabase::class.java, DB_NAME)
                .allowMainThreadQueries() // 允许主线程直读
                .build()
    }
}
