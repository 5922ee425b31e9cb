/*
 * Keeps a short list of online books, newest first, in one JSON array file in app-private storage.
 * Each record holds the book, its chapter table and the last chapter read. Every change reads the
 * whole list through list, edits it in memory, and rewrites the whole file through save. Records
 * are matched by RemoteCache.key computed from each stored book, so two books with the same cache
 * key count as one entry.
 */
package cn.ms.pages.replica.feature.source

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 在线书最近读持久化 —— 存在 `filesDir/remote_recents.json`（最近访问在前，封顶 [MAX]）。
 *
 * 记录哪个站的哪本书、读到第几章、章节目录。
 *
 * 章节正文走 [RemoteCache]（按书 hash）—— [forget] 只清本条记录，缓存独立留存。
 */
object RemoteRecents {

    private const val FILE = "remote_recents.json"
    /**
     * Only remember trims to this size; setIndex and forget never make the list longer.
     */
    private const val MAX = 8

    data class Recent(val book: RemoteBridge.RemoteBook, val lastIndex: Int, val updatedAt: Long) {
        /** 显示用的文字（"书名 · 第 N 章"）。 */
        fun label(): String {
            val chap = book.chapters.getOrNull(lastIndex)
            // A negative index shows as not started. An index past the table, or a title that does
            // not start with 第, gets a one-based number, so lastIndex 4 shows chapter 5.
            val at = when {
                lastIndex < 0 -> "未开始"
                chap == null -> "第 ${lastIndex + 1} 章"
                chap.name.startsWith("第") -> chap.name
                else -> "第 ${lastIndex + 1} 章"
            }
            return "${book.name} · $at"
        }
    }

    private fun file(ctx: Context) = File(ctx.filesDir, FILE)

    fun list(ctx: Context): List<Recent> {
        val f = file(ctx)
        if (!f.exists()) return emptyList()
        // A malformed file gives an empty list. A bad single element is skipped and the rest are
        // kept.
        return runCatching {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).mapNotNull { runCatching { parse(arr.getJSONObject(it)) }.getOrNull() }
        }.getOrDefault(emptyList())
    }

    /** 把这本书记成「最近」（置顶）。默认 lastIndex = -1（未读）。 */
    fun remember(ctx: Context, book: RemoteBridge.RemoteBook, lastIndex: Int = -1) {
        val key = RemoteCache.key(book)
        // Removing the old record before prepending keeps each book to one entry. Calling with the
        // default index resets saved progress to -1.
        val cur = list(ctx).filterNot { RemoteCache.key(it.book) == key }
        val next = (listOf(Recent(book, lastIndex, System.currentTimeMillis())) + cur).take(MAX)
        save(ctx, next)
    }

    /** 刷新「读到第 N 章」（同时顶到最前）。找不到该书记录就静默返回。 */
    fun setIndex(ctx: Context, bookKey: String, index: Int) {
        val cur = list(ctx)
        // Nothing is written when no record matches, so remember must have stored the book first.
        val hit = cur.firstOrNull { RemoteCache.key(it.book) == bookKey } ?: return
        val updated = Recent(hit.book, index, System.currentTimeMillis())
        // There is no take(MAX) here because replacing one record keeps the size unchanged.
        save(ctx, listOf(updated) + cur.filterNot { RemoteCache.key(it.book) == bookKey })
    }

    /** 移除出最近列表（不删章节缓存）。 */
    fun forget(ctx: Context, bookKey: String) {
        save(ctx, list(ctx).filterNot { RemoteCache.key(it.book) == bookKey })
    }

    /** 全量落盘；写文件失败时静默忽略。 */
    private fun save(ctx: Context, items: List<Recent>) {
        val arr = JSONArray()
        items.forEach { r ->
            arr.put(JSONObject().apply {
                val b = r.book
                put("sourceKey", b.sourceKey); put("sourceName", b.sourceName); put("name", b.name)
                put("author", b.author); put("intro", b.intro); put("coverUrl", b.coverUrl)
                put("kind", b.kind); put("lastChapter", b.lastChapter); put("tocUrl", b.tocUrl)
                put("lastIndex", r.lastIndex); put("updatedAt", r.updatedAt)
                // Each chapter's name and url are stored so that parse can rebuild the table.
                put("chapters", JSONArray().apply { b.chapters.forEach { put(JSONObject().apply { put("name", it.name); put("url", it.url) }) } })
            })
        }
        runCatching { file(ctx).writeText(arr.toString()) }
    }

    /** 从 JSONArray 元素还原 Recent（字段全用 opt* 读取）。 */
    private fun parse(o: JSONObject): Recent {
        // A missing chapters array gives an empty table. A non-object element throws, and list
        // then drops the whole record.
        val chapters = o.optJSONArray("chapters")?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it).let { c -> TocItem(c.optString("name"), c.optString("url")) } }
        } ?: emptyList()
        val book = RemoteBridge.RemoteBook(
            o.optString("sourceKey"), o.optString("sourceName"), o.optString("name"),
            o.optString("author"), o.optString("intro"), o.optString("coverUrl"),
            o.optString("kind"), o.optString("lastChapter"), o.optString("tocUrl"), chapters,
        )
        // A missing lastIndex falls back to -1, which is remember's not-started value. A missing
        // updatedAt becomes 0.
        return Recent(book, o.optInt("lastIndex", -1), o.optLong("updatedAt"))
    }
}
