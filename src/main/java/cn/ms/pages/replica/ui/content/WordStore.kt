/*
 * Keeps a list of words as a JSON array in one file under filesDir and rewrites the whole file on
 * each change. add and remove each read the full list through all, change it in memory, and write
 * it back through save. all returns an empty list when the file is missing, blank or unparseable.
 */
package cn.ms.pages.replica.ui.content

import android.content.Context
import org.json.JSONArray
import java.io.File

/**
 * 精华页词条列表的本地仓库。
 *
 * 词条以 JSON 数组存放在 filesDir 下的一个文件里，比较时忽略大小写。
 */
object WordStore {
    private const val FILE = "jinghua_words.json"

    private fun file(context: Context): File = File(context.filesDir, FILE)

    /**
     * Empty entries in the array are dropped while reading.
     */
    fun all(context: Context): MutableList<String> = runCatching {
        val f = file(context)
        val text = if (f.isFile) f.readText() else null
        if (text.isNullOrBlank()) mutableListOf()
        else JSONArray(text).let { arr -> List(arr.length()) { arr.optString(it) } }
            .filter { it.isNotEmpty() }.toMutableList()
    }.getOrElse { mutableListOf() }

    /** false when the file could not be written. */
    fun save(context: Context, words: List<String>): Boolean =
        runCatching { file(context).writeText(JSONArray(words).toString()) }.isSuccess

    fun add(context: Context, word: String): Boolean {
        val w = word.trim()
        if (w.isEmpty()) return false
        val list = all(context)
        // With "apple" stored, adding " Apple " returns false and writes nothing.
        if (list.any { it.equals(w, ignoreCase = true) }) return false
        list.add(w)
        return save(context, list)
    }

    fun remove(context: Context, word: String): Boolean {
        val list = all(context)
        // Every case variant is removed, and the word is not trimmed. If nothing matched, it
        // returns false without writing.
        val removed = list.removeAll { it.equals(word, ignoreCase = true) }
        return removed && save(context, list)
    }
}
