/*
 * Keeps downloaded chapter text as one plain file per chapter, inside a folder per book in
 * app-private storage. Callers get the folder name from key, then pass it with a chapter index to
 * read, write, remove, state or clear. The path helpers create any missing folders, so no setup
 * call is needed first.
 */
package cn.ms.pages.replica.feature.source

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * 在线书籍章节缓存 —— 章节落到 `filesDir/remote_cache/<bookKey>/<chapterIndex>.txt`。
 *
 * - **书级 key（bookKey）= sha1(sourceKey | tocUrl || name) 头 8 字节**
 * - 不实现 LRU 上限，按需 [clear] / 整书删除
 */
object RemoteCache {

    private fun root(ctx: Context): File =
        File(ctx.filesDir, "remote_cache").apply { mkdirs() }

    /** 用 sourceKey + tocUrl（为空时用书名）摘要生成稳定 bookKey（小写 8 字节 hex）。 */
    fun key(book: RemoteBridge.RemoteBook): String {
        // A blank tocUrl falls back to the book name, so on one source two books with no tocUrl
        // and the same name share a key.
        val raw = "${book.sourceKey}|${book.tocUrl.ifBlank { book.name }}"
        val md = MessageDigest.getInstance("SHA-1")
        val digest = md.digest(raw.toByteArray())
        // Keeps 8 of the 20 SHA-1 bytes and prints each as two hex digits, giving a 16-character
        // folder name.
        return digest.take(8).joinToString("") { String.format("%02x", it) }
    }

    fun dir(ctx: Context, key: String): File =
        File(root(ctx), key).apply { mkdirs() }

    fun file(ctx: Context, key: String, chapterIndex: Int): File =
        File(dir(ctx, key), "$chapterIndex.txt")

    /** 读章节缓存；不存在、为空、读取失败或内容空白都返回 null。 */
    fun read(ctx: Context, key: String, chapterIndex: Int): String? {
        val f = file(ctx, key, chapterIndex)
        // Zero-length files are rejected before reading, so an empty write never reads back as a
        // cached chapter.
        if (!f.isFile || f.length() <= 0L) return null
        return runCatching { f.readText() }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /** 写章节缓存，text 原样写入。返回写入字节数，失败返回 0。 */
    fun write(ctx: Context, key: String, chapterIndex: Int, text: String): Long {
        val f = file(ctx, key, chapterIndex)
        return runCatching {
            f.writeText(text); f.length()
        }.getOrDefault(0L)
    }

    fun remove(ctx: Context, key: String, chapterIndex: Int): Boolean =
        runCatching { file(ctx, key, chapterIndex).delete() }.getOrDefault(false)

    /** 列出书内全部已缓存章节 index → 字节大小。 */
    fun state(ctx: Context, key: String): Map<Int, Long> {
        val d = dir(ctx, key)
        val out = mutableMapOf<Int, Long>()
        // Files whose name before the first dot is not an integer are skipped, and so are empty
        // ones.
        d.listFiles()?.forEach { f ->
            val n = f.name.substringBefore('.').toIntOrNull() ?: return@forEach
            if (f.length() > 0) out[n] = f.length()
        }
        return out
    }

    /** 清一本书的章节缓存。 */
    fun clear(ctx: Context, key: String): Int {
        val d = dir(ctx, key)
        // The count covers every listed entry, including non-chapter files.
        val n = d.listFiles()?.size ?: 0
        d.deleteRecursively()
        return n
    }

    /** 全部缓存文件的总字节数。 */
    fun totalBytes(ctx: Context): Long =
        root(ctx).walkTopDown().filter { it.isFile }.sumOf { it.length() }
}
