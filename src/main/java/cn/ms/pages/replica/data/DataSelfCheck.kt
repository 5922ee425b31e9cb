/*
 * Builds a multi-line text report on the local database, first seeding it through DemoSeed when it
 * is empty. run gets the database from ServiceLocator, counts the rows in each table, computes a
 * few averages and totals, and samples books, chapters, history, sources and one setting. If
 * anything fails, run returns a failure report in place of the normal one. runAsync and
 * reseedAsync queue work on one shared daemon thread, so their tasks run one at a time in
 * submission order. Each then posts its finished report to the main looper.
 */
package cn.ms.pages.replica.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import cn.ms.pages.replica.data.db.DownloadEntity
import cn.ms.pages.replica.data.seed.DemoSeed

import kotlinx.coroutines.runBlocking

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 数据层自检。
 *
 * 做两件事：① 确保数据库已灌种；② 对库做抽样，输出人类可读报告。
 */
object DataSelfCheck {

    private const val TAG = "DataSelfCheck"

    /** 单线程守护执行器，保证灌种与查询串行。 */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "data-selfcheck").apply { isDaemon = true }
    }

    /**
     * 同步执行全量自检（阻塞调用线程，内部用 runBlocking 灌种）。
     *
     * @param context 任意 Context
     * @return 人类可读的多行报告
     */
    fun run(context: Context): String {
        val app = context.applicationContext
        // Any Throwable inside the try, including an Error, comes back as a "自检失败" string rather
        // than propagating to the caller.
        return try {
            val db = ServiceLocator.database(app)

            // ① 灌种（仅空库时）
            val seeded = runBlocking { DemoSeed.seedIfEmpty(db) }

            // ② 抽样
            val sb = StringBuilder(1024)
            sb.appendLine("=== 数据层自检 ===")
            sb.appendLine("数据库     longniu.db")
            sb.appendLine("本次灌种   ${if (seeded > 0) "$seeded 本（新灌入）" else "跳过（已有数据）"}")
            sb.appendLine("--- 表行数 ---")
            val bookN = db.bookDao().countSync()
            val chapterN = db.chapterDao().countSync()
            val historyN = db.historyDao().countSync()
            val sourceN = db.sourceDao().countSync()
            val downloadN = db.downloadDao().countSync()
            val settingN = db.settingDao().countSync()
            row(sb, "book", bookN)
            row(sb, "chapter", chapterN)
            row(sb, "history", historyN)
            row(sb, "source", sourceN)
            row(sb, "download", downloadN)
            row(sb, "setting", settingN)

            sb.appendLine("--- 规模 ---")
            val totalWords = db.chapterDao().totalWordsSync()
            // row takes an Int, so the Long total is narrowed here, while the log line at the end
            // prints the full Long.
            row(sb, "章节总字数", totalWords.toInt())
            // Integer division guarded against an empty table: for example, 10000 words over 3
            // chapters prints 3333, and 0 chapters prints 0.
            sb.appendLine("平均每章   ${if (chapterN > 0) totalWords / chapterN else 0L} 字")
            sb.appendLine("平均每本   ${if (bookN > 0) chapterN / bookN else 0} 章")
            sb.appendLine("已下载章节 ${db.chapterDao().downloadedCountSync()}")
            sb.appendLine("收藏书籍   ${db.bookDao().favoriteCountSync()}")
            sb.appendLine("下载完成   ${db.downloadDao().countByStateSync(DownloadEntity.STATE_DONE)} 个任务 / " +
                "${db.downloadDao().downloadedBytesSync() / 1024} KB")

            sb.appendLine("--- 抽样 ---")
            // 热门 3 本
            val hot = db.bookDao().hotSync(3)
            for (b in hot) {
                sb.appendLine("书  ${b.title} / ${b.author} / 主播 ${b.narrator} / ${b.category} / ${b.tracks} 章 / ${b.core} 播放")
            }
            // 目录 + 正文：第一本书
            val firstBook = db.bookDao().allSync().firstOrNull()
            if (firstBook != null) {
                val catalog = db.chapterDao().catalogSync(firstBook.id)
                sb.appendLine("目录  《${firstBook.title}》共 ${catalog.size} 章，前 3 条：")
                for (c in catalog.take(3)) {
                    sb.appendLine("      ${c.chapterIndex}  ${c.title}")
                }
                // Chapter indexes start at 0, so this is the first chapter; the history line below
                // adds 1 to show 1-based numbers.
                val ch0 = db.chapterDao().findByIndexSync(firstBook.id, 0)
                if (ch0 != null) {
                    sb.appendLine("正文  第 1 章 ${ch0.wordCount} 字，开头 60 字：")
                    sb.appendLine("      ${ch0.content.take(60).replace("\n", " ")}…")
                }
            }
            // 最近播放
            val recent = db.historyDao().recentSync(3)
            if (recent.isNotEmpty()) {
                sb.appendLine("最近  ${recent.joinToString("、") { "${it.book.title}(第${it.chapterIndex + 1}章)" }}")
            }
            // 书源
            val sources = db.sourceDao().enabledSync()
            // A source whose type is exactly "听书" is tagged 听, and every other type is tagged 看.
            sb.appendLine("书源  ${sources.joinToString("、") { "${it.name}[${if (it.type == "听书") "听" else "看"}]" }}")
            // 配置
            val sampleSetting = db.settingDao().getSync("reader.fontSize")
            // A missing key prints the literal text null.
            sb.appendLine("配置  reader.fontSize=${sampleSetting ?: "null"}")

            sb.append("=== 通过 ===")
            val report = sb.toString()
            Log.i(TAG, "自检完成：$bookN 书 / $chapterN 章 / $totalWords 字")
            report
        } catch (t: Throwable) {
            Log.e(TAG, "自检失败", t)
            "=== 自检失败 ===\n${t.javaClass.simpleName}: ${t.message}"
        }
    }

    /**
     * 异步执行，回调回主线程。
     *
     * @param context   Context
     * @param onResult  报告回调（主线程）
     */
    fun runAsync(context: Context, onResult: (String) -> Unit) {
        val app = context.applicationContext
        val main = Handler(Looper.getMainLooper())
        // Because the executor has a single thread, this task waits behind any earlier runAsync or
        // reseedAsync task.
        executor.execute {
            val report = run(app)
            // The report is built on the worker thread, and only the callback runs on the main
            // thread.
            main.post { onResult(report) }
        }
    }

    /**
     * 异步执行“重置并重灌”，完成后附带最新报告回调主线程。
     *
     * @param context   Context
     * @param onResult  报告回调（主线程）
     */
    fun reseedAsync(context: Context, onResult: (String) -> Unit) {
        val app = context.applicationContext
        val main = Handler(Looper.getMainLooper())
        executor.execute {
            val report = try {
                val db = ServiceLocator.database(app)
                // reseed and the report that follows both run on the worker thread, so the report
                // reflects the database after reseeding.
                val n = runBlocking { DemoSeed.reseed(db) }
                "已重置并重灌 $n 本书\n\n${run(app)}"
            } catch (t: Throwable) {
                Log.e(TAG, "重置失败", t)
                "=== 重置失败 ===\n${t.javaClass.simpleName}: ${t.message}"
            }
            main.post { onResult(report) }
        }
    }

    /** 输出一行“左对齐标签 + 数值”。 */
    private fun row(sb: StringBuilder, name: String, n: Int) {
        // padEnd only lengthens, so "book" gets 8 trailing spaces, and names of 12 or more
        // characters stay as they are.
        sb.append(name.padEnd(12)).append(n).appendLine()
    }
}
