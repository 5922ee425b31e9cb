/*
 * Imports a local txt or epub file into the bookshelf. It checks the extension, copies the file
 * into cache/import, parses the copy into a title, an author and chapters, and writes a new book
 * through BookStore. importFile runs on the IO dispatcher and returns every outcome as an
 * ImportResult instead of throwing: any exception from copying, parsing or storing becomes Failed.
 * The duplicate check by title comes after parsing, so a file whose book is already on the shelf
 * is still copied and parsed first.
 */
package cn.ms.pages.replica.feature.importer

import android.content.Context
import cn.ms.pages.replica.feature.BookDraft
import cn.ms.pages.replica.feature.BookStore
import cn.ms.pages.replica.feature.reader.EpubParser
import cn.ms.pages.replica.feature.reader.TxtParser
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 本地文件导入书架：txt / epub 解析成章节后写入 [BookStore]。
 * 源文件先复制到 cache/import（「文件缓存」清理的就是这里），再从副本解析。
 * 同名书已在书架时不重复导入。
 */
class ImportManager(private val context: Context, private val store: BookStore) {

    /**
     * The outcome of one import. Callers branch on the subtype instead of catching exceptions.
     */
    sealed class ImportResult {
        data class Success(val title: String, val chapterCount: Int) : ImportResult()
        data class Duplicate(val title: String) : ImportResult()
        object Unsupported : ImportResult()
        data class Failed(val message: String) : ImportResult()
    }

    suspend fun importFile(file: File): ImportResult = withContext(Dispatchers.IO) {
        // The extension is lowercased with Locale.ROOT, so "Book.TXT" counts as txt. A file with
        // no extension gives "", which is Unsupported.
        val kind = file.extension.lowercase(Locale.ROOT)
        if (kind != "txt" && kind != "epub") return@withContext ImportResult.Unsupported
        try {
            // The copy keeps the source file's name. Two files with the same name from different
            // folders therefore land on the same cache path, and overwrite = true replaces the
            // earlier copy.
            val copy = File(File(context.cacheDir, "import").apply { mkdirs() }, file.name)
            file.copyTo(copy, overwrite = true)
            // Both parsers' results are reduced to the same triple, so the steps below do not
            // depend on the format. TxtParser also receives the file name without its extension.
            val (title, author, chapters) = if (kind == "txt") {
                TxtParser.parse(copy, file.nameWithoutExtension).let { Triple(it.title, it.author, it.chapters) }
            } else {
                EpubParser.parse(copy).let { Triple(it.title, it.author, it.chapters) }
            }
            // EpubParser 取不到书名时给的是占位名，改用文件名
            val name = title.takeIf { it.isNotBlank() && it != "未命名书籍" } ?: file.nameWithoutExtension
            // An empty chapter list is reported as Failed before the duplicate check runs, even
            // when a book with that name already exists.
            if (chapters.isEmpty()) return@withContext ImportResult.Failed("没有读到正文")
            // A duplicate is judged only by the resolved name. Author and source path play no
            // part.
            if (store.findByTitle(name) != null) return@withContext ImportResult.Duplicate(name)
            // sourcePath records the user's original file, not the cache copy.
            store.createBook(
                BookDraft(title = name, author = author, sourcePath = file.absolutePath),
                chapters.map { it.title to it.content },
            )
            ImportResult.Success(name, chapters.size)
        } catch (e: Exception) {
            // If the exception has no message, its simple class name is reported instead, so
            // Failed always carries some text.
            ImportResult.Failed(e.message ?: e.javaClass.simpleName)
        }
    }
}
