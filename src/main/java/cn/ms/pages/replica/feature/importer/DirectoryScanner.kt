/*
 * Lists .txt and .epub book files under a folder, either through a Storage Access Framework tree
 * URI or a plain File path, running on the IO dispatcher. Each scan runs a local recursive walk
 * that shares three locals (the found list, the skipped count and the truncated flag), then sorts
 * the results by lower-cased name and wraps them in a Report. Each Found made by a scan sets only
 * one of uri or file, whichever matches its scan, and Report derives counts and a summary line
 * from its list. defaultRoots supplies starting folders for scanDirectory.
 */
package cn.ms.pages.replica.feature.importer

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 整目录扫描器：把一个文件夹里的所有 txt/epub 一次性枚举出来。
 *
 * 遍历策略：
 * - **Uri 版**：用 SAF 的 DocumentFile.listFiles() 深度优先，扫描 tree uri。
 * - **File 版**：直接用 File.listFiles() 深度优先。
 *
 * 限制：
 * - 默认扫描深度 6 层，最多收集 500 个文件，达到上限即标记截断
 * - 文件扩展名只认 .txt / .epub，其余计入跳过数
 * - 以 . 开头的隐藏目录跳过
 */
class DirectoryScanner(private val context: Context) {

    data class Found(
        /** SAF 扫描填 uri；文件扫描填 file；两者二选一。 */
        val uri: Uri? = null,
        val file: File? = null,
        val name: String,
        val sizeBytes: Long = 0L,
        val kind: String  // "txt" / "epub"
    ) {
        /**
         * Drops only the last extension, so "a.b.txt" becomes "a.b"; a name with no dot is
         * returned unchanged.
         */
        val displayTitle: String
            get() = name.substringBeforeLast('.')

        val sizeText: String
            get() = when {
                sizeBytes <= 0L -> ""
                sizeBytes < 1024L -> "${sizeBytes}B"
                // Integer division truncates, so 1536 bytes shows as "1KB"; 3145728 bytes falls
                // through to the else branch and shows "3.0MB".
                sizeBytes < 1024L * 1024L -> "${sizeBytes / 1024}KB"
                else -> String.format(Locale.US, "%.1fMB", sizeBytes / 1024.0 / 1024.0)
            }
    }

    data class Report(
        val root: String,
        val files: List<Found>,
        val skipped: Int,
        val truncated: Boolean = false
    ) {
        val count: Int get() = files.size
        val txtCount: Int get() = files.count { it.kind == "txt" }
        val epubCount: Int get() = files.count { it.kind == "epub" }

        /**
         * Examples: 3 TXT and 2 EPUB give "找到 5 本书（TXT 3，EPUB 2）"; 0 TXT and 2 EPUB give "（EPUB
         * 2）"; 3 TXT and 0 EPUB close the bracket through the else-if.
         */
        val summary: String
            get() {
                val sb = StringBuilder()
                sb.append("找到 $count 本书")
                if (txtCount > 0) sb.append("（TXT $txtCount")
                if (epubCount > 0) sb.append(if (txtCount > 0) "，EPUB $epubCount）" else "（EPUB $epubCount）")
                else if (txtCount > 0) sb.append("）")
                if (skipped > 0) sb.append("，跳过 $skipped 个不支持的文件")
                if (truncated) sb.append("，已达上限")
                return sb.toString()
            }
    }

    companion object {
        const val DEFAULT_MAX_DEPTH = 6
        const val DEFAULT_MAX_FILES = 500
    }

    /**
     * SAF 路径：用外部文档 tree uri 扫描。
     */
    suspend fun scanTree(
        treeUri: Uri,
        maxDepth: Int = DEFAULT_MAX_DEPTH,
        maxFiles: Int = DEFAULT_MAX_FILES
    ): Report = withContext(Dispatchers.IO) {
        val tree = DocumentFile.fromTreeUri(context, treeUri)
        if (tree == null) {
            // A tree URI that cannot be resolved yields an empty report rather than an exception.
            return@withContext Report(root = treeUri.toString(), files = emptyList(), skipped = 0)
        }
        val found = mutableListOf<Found>()
        var skipped = 0
        var truncated = false

        fun walk(dir: DocumentFile, depth: Int) {
            // The root is depth 0, so with the default of 6 the walk lists folders at seven
            // levels, from 0 through 6.
            if (depth > maxDepth) return
            if (truncated) return
            // A listing that throws is treated like an empty folder, and the walk moves on to the
            // next sibling.
            val kids = runCatching { dir.listFiles() }.getOrNull() ?: return
            for (k in kids) {
                // The limit is checked before each entry, not after each add. If exactly maxFiles
                // books exist and no entry follows the last one, truncated stays false. A nested
                // return exits only one level, but the parent's next iteration sees the same count
                // and stops too.
                if (found.size >= maxFiles) {
                    truncated = true
                    return
                }
                val name = k.name ?: continue
                if (k.isDirectory) {
                    // Only hidden folders are skipped here. Hidden files still go through the
                    // extension check, and hidden folders do not add to skipped.
                    if (name.startsWith(".")) continue
                    walk(k, depth + 1)
                    continue
                }
                val kind = kindOf(name)
                if (kind == null) {
                    // Counts only files with unsupported extensions. Folders and entries without a
                    // name are never counted.
                    skipped += 1
                    continue
                }
                found.add(
                    Found(
                        uri = k.uri,
                        name = name,
                        sizeBytes = k.length(),
                        kind = kind
                    )
                )
            }
        }
        // Truncation keeps files in traversal order, and sorting happens afterwards. The kept set
        // is the first maxFiles found, not the first maxFiles alphabetically.
        walk(tree, 0)
        Report(
            root = treeUri.toString(),
            files = found.sortedBy { it.name.lowercase(Locale.ROOT) },
            skipped = skipped,
            truncated = truncated
        )
    }

    /**
     * File 路径：用 File.listFiles() 扫描。
     */
    suspend fun scanDirectory(
        dir: File,
        maxDepth: Int = DEFAULT_MAX_DEPTH,
        maxFiles: Int = DEFAULT_MAX_FILES
    ): Report = withContext(Dispatchers.IO) {
        if (!dir.isDirectory) {
            return@withContext Report(root = dir.absolutePath, files = emptyList(), skipped = 0)
        }
        val found = mutableListOf<Found>()
        var skipped = 0
        var truncated = false

        fun walk(d: File, depth: Int) {
            if (depth > maxDepth) return
            if (truncated) return
            // listFiles returns null for unreadable folders or I/O errors, and the walk then skips
            // that folder silently.
            val kids = d.listFiles() ?: return
            for (k in kids) {
                if (found.size >= maxFiles) {
                    truncated = true
                    return
                }
                val name = k.name
                if (k.isDirectory) {
                    if (name.startsWith(".")) continue
                    walk(k, depth + 1)
                    continue
                }
                val kind = kindOf(name)
                if (kind == null) {
                    skipped += 1
                    continue
                }
                found.add(
                    Found(
                        file = k,
                        name = name,
                        sizeBytes = k.length(),
                        kind = kind
                    )
                )
            }
        }
        walk(dir, 0)
        Report(
            root = dir.absolutePath,
            files = found.sortedBy { it.name.lowercase(Locale.ROOT) },
            skipped = skipped,
            truncated = truncated
        )
    }

    /** 返回默认扫描起点列表：应用私域 + 可读的公共 Download 和 Books 目录。 */
    fun defaultRoots(): List<File> {
        val roots = mutableListOf<File>()
        // getExternalFilesDir can return null, for example when shared storage is unavailable, and
        // then this root is left out.
        context.getExternalFilesDir(null)?.let { roots.add(it) }
        // These fixed paths are added only when canRead succeeds, so the list may hold zero to
        // three roots.
        File("/storage/emulated/0/Download").takeIf { it.canRead() }?.let { roots.add(it) }
        File("/storage/emulated/0/Books").takeIf { it.canRead() }?.let { roots.add(it) }
        return roots
    }

    private fun kindOf(filename: String): String? {
        // Matching ignores case, so "Book.TXT" is treated as txt.
        val lower = filename.lowercase(Locale.ROOT)
        return when {
            lower.endsWith(".txt") -> "txt"
            lower.endsWith(".epub") -> "epub"
            else -> null
        }
    }
}
