/*
 * Turns a plain-text book into a title, an author and a list of EpubParser.Chapter objects. parse
 * reads the file's bytes, has TextCharsets detect the charset and decode them, and then passes the
 * text to parseText. parseText reads the title and author from the first 20 lines and hands all
 * lines to splitChapters. splitChapters uses isChapterTitle to find heading lines and cleanBody to
 * tidy each chapter body. When the text has no heading lines, hardSplit cuts it into numbered
 * pieces instead.
 */
package cn.ms.pages.replica.feature.reader

import java.io.File
import java.io.IOException

/**
 * TXT 本地文件解析：
 *  - 按探测到的编码解码文本
 *  - 按章节标题行切章
 *  - 整本整理为 EpubParser.Chapter 对象，复用既有阅读器渲染管线
 *
 * 设计原则：
 *  - 单文件 → Book，默认书名 = 文件名（去扩展名）
 *  - 章节内容自动清洗：合并连续空行
 *  - 找不到章节标题时按长度把整本切成若干段，不留空白
 */
object TxtParser {

    private const val MAX_TITLE_LEN = 30

    data class Result(
        val title: String,
        val author: String,
        val chapters: List<EpubParser.Chapter>,
        val charset: String
    ) {
        val chapterCount: Int get() = chapters.size
    }

    /** 单文件快速入口 */
    @Throws(IOException::class)
    fun parse(file: File, fallbackTitle: String = file.nameWithoutExtension): Result {
        val bytes = file.readBytes()
        val charset = TextCharsets.detect(bytes)
        val text = TextCharsets.decode(bytes)
        // parseText always reports "UTF-8", so copy puts the detected charset name in its place.
        return parseText(text, fallbackTitle).copy(charset = charset.name())
    }

    /** 文本版入口 */
    fun parseText(raw: String, fallbackTitle: String = ""): Result {
        // CRLF is replaced before a lone CR, so "a\r\nb" gives one line break and not two.
        val normalized = raw.replace("\r\n", "\n").replace('\r', '\n')
        val lines = normalized.split('\n')
        // 探测书名与作者：只看前 20 行
        var title = fallbackTitle
        var author = ""
        for (i in 0 until minOf(20, lines.size)) {
            val l = lines[i].trim()
            if (l.isEmpty()) continue
            // A bracketed title is taken only while the title still equals the fallback, so the
            // first one found wins. A later 书名/标题 label line overrides it either way. For the
            // author, the last matching line wins.
            if (title == fallbackTitle) {
                val m = Regex("""^《([^》]+)》""").find(l)
                if (m != null) title = m.groupValues[1]
            }
            val authorMatch = Regex("""作者\s*[:：]\s*(.+)$""").find(l)
            if (authorMatch != null) author = authorMatch.groupValues[1].trim()
            val labelMatch = Regex("""^(?:书名|标题)\s*[:：]\s*(.+)$""").find(l)
            if (labelMatch != null) title = labelMatch.groupValues[1].trim()
        }
        val chapters = splitChapters(lines)
        return Result(title.ifBlank { "" }, author, chapters, "UTF-8")
    }

    // 中文数字或阿拉伯数字的字符
    private val CN_DIGITS = "0-9０-９零〇一二三四五六七八九十百千万两"

    // 章节标题行
    private val CHAPTER_LINE = Regex("""(?:正文\s*)?第\s*[$CN_DIGITS]+\s*[章节回卷集部篇].*""")

    // 数字型标题行
    private val NUMBERED_LINE = Regex("""[$CN_DIGITS]{1,8}\s*[、.．:：](?![0-9])\s*\S.*""")

    // 句子结尾，命中则不视为标题
    private val SENTENCE_END = Regex("""[。，,；;…]["”’」』]?$|[！？!?]["”’」』]$""")

    fun splitChapters(lines: List<String>): List<EpubParser.Chapter> {
        val starts = ArrayList<Int>(64)
        for ((idx, raw) in lines.withIndex()) {
            if (isChapterTitle(raw)) starts.add(idx)
        }
        if (starts.isEmpty()) {
            // 没找到章节标题，整本按长度硬切
            val all = lines.joinToString("\n").trim()
            if (all.isEmpty()) return emptyList()
            return hardSplit(all)
        }

        val result = ArrayList<EpubParser.Chapter>(starts.size)
        // 头部：第一章标题之前的内容若超过 200 个非空白字符，作为无标题章节保留
        val preface = lines.subList(0, starts[0]).joinToString("\n").trim()
        // Any text before the first heading is kept only if it has more than 200 non-whitespace
        // characters. Shorter text there is dropped.
        if (preface.count { !it.isWhitespace() } > 200) {
            result.add(EpubParser.Chapter("", cleanBody(preface)))
        }
        for (i in starts.indices) {
            val start = starts[i]
            val end = if (i + 1 < starts.size) starts[i + 1] else lines.size
            // This strips the same padding and markers as isChapterTitle, so "== 第一章 ==" becomes
            // the title "第一章".
            val titleLine = lines[start].trim().trim(' ', '\t', '\u3000', '\uFEFF', '=', '*', '#')
            val body = lines.subList(start + 1, end).joinToString("\n")
            val title = titleLine.ifBlank { "${i + 1}" }
            val cleaned = cleanBody(body)
            // A heading whose cleaned body is blank adds no chapter, for example when it is
            // followed directly by another heading.
            if (cleaned.isNotBlank()) result.add(EpubParser.Chapter(title, cleaned))
        }
        return result
    }

    /** 判断一行是否章节标题行 */
    fun isChapterTitle(raw: String): Boolean {
        val line = raw.trim().trim(' ', '\t', '\u3000', '\uFEFF', '=', '*', '#')
        if (line.isEmpty() || line.length > MAX_TITLE_LEN) return false  // 章名通常很短
        // Lines ending like a sentence are rejected before either pattern is tried, so "第一章他走了。"
        // is not a heading.
        if (SENTENCE_END.containsMatchIn(line)) return false // 散文句子
        if (CHAPTER_LINE.matches(line)) return true
        // The lookahead rejects decimals: "3.14" fails because a digit follows the dot, while
        // "12、出发" passes.
        if (NUMBERED_LINE.matches(line)) return true
        return false
    }

    private fun cleanBody(raw: String): String {
        val sb = StringBuilder(raw.length)
        var blankCount = 0
        for (line in raw.split('\n')) {
            // NBSPs are turned into spaces so the trim removes them as well.
            val t = line.replace('\u00a0', ' ').trim(' ', '\t', '\u3000', '\uFEFF')
            if (t.isEmpty()) {
                blankCount++
                if (blankCount == 1 && sb.isNotEmpty()) sb.append('\n')
            } else {
                blankCount = 0
                if (sb.isNotEmpty()) sb.append('\n')
                sb.append(t)
            }
        }
        return sb.toString().trim()
    }

    private fun hardSplit(body: String, chunk: Int = 3000): List<EpubParser.Chapter> {
        val out = ArrayList<EpubParser.Chapter>()
        var i = 0
        var pos = 1
        while (i < body.length) {
            val end = (i + chunk).coerceAtMost(body.length)
            // 优先在最后 200 个字符内的断点字符处断开
            var endCut = end
            if (end < body.length) {
                // With a body of 5000 characters, the first window ends at 3000, so indices
                // 2800–2999 are searched. If the last '。' is at 2950, the cut falls at 2951. If no
                // break character is found, the cut stays at 3000.
                val cutStart = maxOf(i, end - 200)
                val cutRegion = body.substring(cutStart, end)
                val cut = cutRegion.indexOfLast { it in "\n。！？；!?;…" }
                if (cut >= 0) endCut = cutStart + cut + 1
            }
            val piece = body.substring(i, endCut).trim()
            if (piece.isNotEmpty()) {
                // Pieces that are empty after trimming are skipped without using up a number, so
                // the titles stay consecutive.
                out.add(EpubParser.Chapter("${pos++}", piece))
            }
            i = endCut
        }
        return out
    }
}
