/*
 * Keeps the user's book sources as one JSON array file in filesDir. all reads the whole file and
 * save rewrites it, so every change reads, modifies and writes the full list, with no locking
 * between concurrent callers. Entries are matched by BookSource.key: toggle flips one entry,
 * importText merges imported entries, and seedDemo adds rows from the seed database. Failures are
 * swallowed: an unreadable file reads as an empty list, and a failed write is dropped without
 * notice.
 */
package cn.ms.pages.replica.feature.source

import android.content.Context
import cn.ms.pages.replica.data.ServiceLocator
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * 书源列表持久化 —— 存在 `filesDir/book_sources.json`（BookSource 的 JSON 数组），按 [BookSource.key] 区分。
 */
object SourceStore {

    private const val FILE = "book_sources.json"

    /** 书源 JSON 常带本类没有的字段；未知字段忽略，类型不符的值回落默认。 */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; isLenient = true; encodeDefaults = true }

    /**
     * The file lives in app-private storage, so the list survives restarts but not clearing the
     * app's data.
     */
    private fun file(ctx: Context) = File(ctx.filesDir, FILE)

    fun all(ctx: Context): List<BookSource> {
        val f = file(ctx)
        if (!f.exists()) return emptyList()
        // A corrupt file yields an empty list, and the next save then overwrites it with whatever
        // list it is given.
        return runCatching { json.decodeFromString<List<BookSource>>(f.readText()) }.getOrDefault(emptyList())
    }

    /**
     * Re-reads the file on every call.
     */
    fun enabled(ctx: Context): List<BookSource> = all(ctx).filter { it.enabled }

    fun save(ctx: Context, sources: List<BookSource>) {
        // Write errors are ignored, and callers get no signal that the save failed.
        runCatching { file(ctx).writeText(json.encodeToString(sources)) }
    }

    /** 切换启用状态，返回新状态；找不到该书源返回 false。 */
    fun toggle(ctx: Context, key: String): Boolean {
        // now stays false when no entry has this key, so a source just switched off and a missing
        // key both return false. Every entry with the key is flipped, and now holds the state of
        // the last one.
        var now = false
        save(ctx, all(ctx).map { if (it.key == key) it.copy(enabled = !it.enabled).also { s -> now = s.enabled } else it })
        return now
    }

    /**
     * 导入书源 JSON（数组或单个对象）。同 key 的替换原条目，新的追加在后；没有地址的条目跳过。
     * 返回导入的条数，文本不是书源 JSON 时为 0。
     */
    fun importText(ctx: Context, text: String): Int {
        // The text is trimmed first. Anything that does not parse as JSON imports nothing and
        // returns 0.
        val element = runCatching { json.parseToJsonElement(text.trim()) }.getOrNull() ?: return 0
        // A JSON primitive or null at the top level also returns 0.
        val items = when (element) {
            is JsonArray -> element
            is JsonObject -> listOf(element)
            else -> return 0
        }
        // Each item is decoded on its own, so one bad entry does not block the others. associateBy
        // keeps the last item for a repeated key, so the returned count is the number of distinct
        // keys.
        val parsed = items.mapNotNull { runCatching { json.decodeFromJsonElement<BookSource>(it) }.getOrNull() }
            .filter { it.bookSourceUrl.isNotBlank() }
            .associateBy { it.key }
        if (parsed.isEmpty()) return 0
        val cur = all(ctx)
        // Existing entries with an imported key are replaced in place, and new keys are appended
        // in import order. Example: the current list [A, B] merged with an import [B', C] becomes
        // [A, B', C] and returns 2.
        save(ctx, cur.map { parsed[it.key] ?: it } + parsed.values.filter { p -> cur.none { it.key == p.key } })
        return parsed.size
    }

    /**
     * Returns "[]" when the file is missing or unreadable.
     */
    fun exportText(ctx: Context): String = json.encodeToString(all(ctx))

    /** 恢复内置演示书源：把种子库 source 表里的演示源并回列表（已有的不动）。 */
    fun seedDemo(ctx: Context) {
        // Only seed rows whose url starts with "http" are used. bookSourceUrl is the url with its
        // last "/" segment removed, so ".../site/book" becomes ".../site".
        val demo = ServiceLocator.sources(ctx).allSync().filter { it.url.startsWith("http") }.map {
            BookSource(bookSourceUrl = it.url.substringBeforeLast('/'), bookSourceName = it.name,
                bookSourceGroup = it.type, enabled = it.enabled)
        }
        val cur = all(ctx)
        // Existing entries are never changed, and a demo row whose key already exists is skipped.
        // Demo rows are not deduplicated among themselves.
        save(ctx, cur + demo.filter { d -> cur.none { it.key == d.key } })
    }
}
