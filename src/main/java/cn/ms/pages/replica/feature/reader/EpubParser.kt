/*
 * Turns an EPUB zip into a book title, an author and an ordered list of plain-text chapters. The
 * zip is first searched for `container.xml` to find the OPF path. The OPF supplies the metadata, a
 * manifest map from id to HTML href, and the spine order. Each spine href is resolved against the
 * OPF folder and read by `readChapter`, which also looks up chapter titles from the NCX. If no OPF
 * path is found, or the OPF yields no chapters, `parseByFallback` scans every HTML entry in
 * natural filename order instead. The zip is closed once `parse(ZipFile)` returns, so every read
 * happens inside that call.
 */
package cn.ms.pages.replica.feature.reader

import android.net.Uri
import android.util.Xml
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.xmlpull.v1.XmlPullParser

/**
 * 轻量级 EPUB 解析器：
 *
 * 1. 从 `META-INF/container.xml` 拿到 OPF 路径；
 * 2. 解析 OPF：`metadata` 抠 title/author，`manifest` 列出 html 类条目，
 *    `spine` 给出 reading order；
 * 3. 按 spine 顺序把每个 xhtml 转成纯文本，一节拆一节。如果拿不到 OPF 路径或一章都没读出来，
 *    fallback 为按文件名排序遍历所有 xhtml。
 *
 * 章节标题优先级：章级 h1/h2/h3 > NCX navLabel > 文件级 title > filename。
 */
object EpubParser {

    /** 解析结果。author 来自 OPF 元数据，可能为空串；via 标明走的是哪条解析路径。 */
    data class Result(
        val title: String,
        val author: String,
        val chapters: List<Chapter>,
        val via: String,
    ) {
        val chapterCount: Int get() = chapters.size
    }

    data class Chapter(
        val title: String,
        val content: String,
        /** zip 内 xhtml 的完整路径。 */
        val href: String = "",
    )

    /**
     * The `ZipFile` constructor can throw an `IOException` before `use` takes ownership; after
     * that the other overload closes the zip.
     */
    @Throws(EpubException::class, IOException::class)
    fun parse(file: File): Result = parse(ZipFile(file))

    @Throws(EpubException::class)
    fun parse(zipFile: ZipFile): Result {
        /**
         * `use` is inline, so the early `return parseByFallback` leaves `parse` directly, and the
         * zip is still closed on that path and on any throw.
         */
        return zipFile.use { zip ->
            val containerPath = "META-INF/container.xml"
            val opfPath = readContainerRootFile(zip, containerPath)
                ?: return parseByFallback(zip)

            val parsed = parseViaOpf(zip, opfPath)
            // An `EpubException` from `parseViaOpf`, such as a missing OPF entry, is not caught
            // here and does not fall back.
            if (parsed.chapters.isEmpty()) parseByFallback(zip) else parsed
        }
    }

    /**
     * 读 container.xml 拿到 `rootfile/@full-path`。任何错误返回 null，让上层 fallback。
     */
    private fun readContainerRootFile(zip: ZipFile, path: String): String? {
        val entry = zip.getEntry(path) ?: return null
        return try {
            zip.getInputStream(entry).use { input ->
                val parser = Xml.newPullParser()
                // A null encoding makes the pull parser detect the encoding from the stream and
                // the XML declaration.
                parser.setInput(input, null)
                var event = parser.eventType
                while (event != XmlPullParser.END_DOCUMENT) {
                    // The first `rootfile` with a non-blank `full-path` wins, and any later ones
                    // are ignored.
                    if (event == XmlPullParser.START_TAG && parser.name == "rootfile") {
                        val full = parser.getAttributeValue(null, "full-path")
                        if (!full.isNullOrBlank()) return@use full
                    }
                    event = parser.next()
                }
                null
            }
        } catch (e: Exception) {
            // Malformed XML or a read error gives null, so `parse` falls back rather than failing.
            null
        }
    }

    @Throws(EpubException::class)
    private fun parseViaOpf(zip: ZipFile, opfPath: String): Result {
        val opfEntry = zip.getEntry(opfPath) ?: throw EpubException("EPUB 缺少 OPF 文件：$opfPath")
        // For example, "OEBPS/content.opf" gives "OEBPS", and "content.opf" gives "".
        val opfDir = opfPath.substringBeforeLast('/', "")
        val doc = try {
            zip.getInputStream(opfEntry).use { input -> Jsoup.parse(input, "UTF-8", "") }
        } catch (e: Exception) {
            throw EpubException("OPF 解析失败：${e.message}")
        }

        // In jsoup, `dc|title` matches the tag `dc:title`; the second alternative covers OPFs
        // without the prefix. A blank title becomes "" and is replaced with the default name at
        // the end.
        val title = doc.selectFirst("metadata > dc|title, metadata > title")?.text()?.takeIf { it.isNotBlank() }
            ?: ""
        val author = doc.selectFirst("metadata > dc|creator, metadata > creator")?.text()?.takeIf { it.isNotBlank() }
            ?: ""

        // manifest id → href （相对 opf 目录）
        val idToHref = LinkedHashMap<String, String>()
        for (item in doc.select("manifest > item")) {
            val id = item.attr("id")
            val href = item.attr("href")
            val mediaType = item.attr("media-type")
            if (id.isBlank() || href.isBlank()) continue
            // An item is kept if its media type contains "html" (as in application/xhtml+xml), is
            // empty, or its href has an HTML extension. An image/jpeg "cover.jpg" is therefore
            // skipped. A duplicate id overwrites the earlier href.
            if (!(mediaType.contains("html") || mediaType.isEmpty()
                    || href.endsWith(".xhtml") || href.endsWith(".html") || href.endsWith(".htm"))) {
                continue
            }
            idToHref[id] = href
        }

        // spine reading order
        val orderedIds = doc.select("spine > itemref").mapNotNull { it.attr("idref").takeIf { s -> s.isNotBlank() } }

        // 尝试读 NCX toc（spine 的 toc 属性指向的 manifest 条目，或者 manifest 里 media-type 含 dtbncx / href 以 .ncx 结尾的条目）
        val ncxTitleMap = readNcxTitles(zip, opfDoc = doc, opfDir = opfDir)

        val chapters = ArrayList<Chapter>(orderedIds.size)
        val seen = HashSet<String>()
        for (id in orderedIds) {
            val href = idToHref[id] ?: continue
            val full = resolve(opfDir, href)
            // `seen` holds resolved paths, so spine entries "c1.xhtml#a" and "c1.xhtml#b" read the
            // file once. A path is marked seen even when `readChapter` then returns null.
            if (!seen.add(full)) continue
            val chap = readChapter(zip, full, ncxTitleMap) ?: continue
            chapters.add(chap)
        }
        // This second pass walks the manifest in declaration order (the map is a `LinkedHashMap`).
        // Paths already tried from the spine are not retried.
        if (chapters.isEmpty()) {
            // spine 没读出章节 → 直接用 manifest 的全部 html 条目
            for (href in idToHref.values) {
                val full = resolve(opfDir, href)
                if (!seen.add(full)) continue
                val chap = readChapter(zip, full, ncxTitleMap) ?: continue
                chapters.add(chap)
            }
        }
        return Result(
            title = title.ifBlank { "未命名书籍" },
            author = author,
            chapters = chapters,
            via = "opf($opfPath)",
        )
    }

    /**
     * 解析 NCX 拿目录标题映射。返回「content src（规范化后） → navLabel」。
     * 没有 NCX → 空 map。
     */
    private fun readNcxTitles(zip: ZipFile, opfDoc: Document, opfDir: String): Map<String, String> {
        // The NCX is located through the spine's `toc` id first; only when that is absent or has
        // no matching item is the first item with a dtbncx media type or an .ncx href used.
        val ncxId = opfDoc.selectFirst("spine")?.attr("toc")?.takeIf { it.isNotBlank() }
        val ncxHref = ncxId?.let { id ->
            opfDoc.select("manifest > item").firstOrNull { it.attr("id") == id }?.attr("href")
        } ?: opfDoc.select("manifest > item")
            .firstOrNull { it.attr("media-type").contains("dtbncx") || it.attr("href").endsWith(".ncx") }
            ?.attr("href")

        // "toc.ncx" at the zip root is a second candidate; `distinct` stops it from being read
        // twice when the resolved path is the same.
        val candidateHrefs = buildList {
            if (!ncxHref.isNullOrBlank()) add(resolve(opfDir, ncxHref))
            add("toc.ncx")
        }
        val map = HashMap<String, String>()
        for (path in candidateHrefs.distinct()) {
            val entry = zip.getEntry(path) ?: continue
            try {
                zip.getInputStream(entry).use { input ->
                    val parser = Xml.newPullParser()
                    parser.setInput(input, null)
                    var event = parser.eventType
                    // `lastLabel` is set when a `text` element closes with a non-blank buffer, and
                    // the next `content` uses it in preference to the raw buffer.
                    var lastLabel: String? = null
                    var inLabel = false
                    val labelBuf = StringBuilder()
                    while (event != XmlPullParser.END_DOCUMENT) {
                        when (event) {
                            XmlPullParser.START_TAG -> {
                                when (parser.name) {
                                    "navLabel" -> {
                                        inLabel = true
                                        labelBuf.setLength(0)
                                    }
                                    "content" -> {
                                        val src = parser.getAttributeValue(null, "src")
                                        val label = lastLabel ?: labelBuf.toString().trim()
                                        if (!src.isNullOrBlank() && label.isNotBlank()) {
                                            // The key is resolved against the NCX file's own
                                            // folder, so NCX "OEBPS/toc.ncx" with src
                                            // "Text/c1.xhtml#s" gives "OEBPS/Text/c1.xhtml".
                                            // Several navPoints for one file leave the last label.
                                            map[resolve(path.substringBeforeLast('/', ""), src)] = label
                                        }
                                    }
                                }
                            }
                            XmlPullParser.END_TAG -> when (parser.name) {
                                "text" -> if (labelBuf.isNotBlank()) lastLabel = labelBuf.toString().trim()
                                "navLabel" -> inLabel = false
                            }
                            // Text is gathered only inside `navLabel`, and it accumulates across
                            // nested nodes until the next `navLabel` clears the buffer.
                            XmlPullParser.TEXT -> if (inLabel) labelBuf.append(parser.text)
                        }
                        event = parser.next()
                    }
                }
            } catch (e: Exception) {
                // 解析失败：保留已拿到的映射，继续下一个候选
            }
            // Stops at the first candidate that produced any entry, even a partial map from a
            // parse that failed partway.
            if (map.isNotEmpty()) break
        }
        return map
    }

    /**
     * Returns null for a missing entry, a read failure, blank HTML or blank plain text, so callers
     * skip that file.
     */
    private fun readChapter(zip: ZipFile, fullPath: String, ncxTitles: Map<String, String>): Chapter? {
        val entry = zip.getEntry(fullPath) ?: return null
        val html = try {
            zip.getInputStream(entry).use { input -> HtmlToText.readText(input) }
        } catch (e: Exception) {
            return null
        }
        if (html.isBlank()) return null
        val content = HtmlToText.toPlainText(html)
        if (content.isBlank()) return null

        // h1/h2/h3 > NCX > <title> > 文件名
        val doc = try {
            Jsoup.parse(html, "")
        } catch (e: Exception) {
            null
        }
        val h = doc?.selectFirst("h1, h2, h3")?.text()?.trim()
        val docTitle = doc?.selectFirst("head > title")?.text()?.trim()
        // NCX src values are stored resolved against the NCX file's folder, so the full zip path
        // finds them. The bare file name is tried as a second key.
        val ncxTitle = ncxTitles[normalizeHref(fullPath)] ?: ncxTitles[normalizeHref(fullPath.substringAfterLast('/'))]
        // Candidates over 60 characters are skipped, so an 80-character h1 yields to the NCX
        // label. The last resort turns "OEBPS/Text/c01.xhtml" into "c01", while ".xhtml" gives ""
        // and becomes "正文".
        val title = listOf(h, ncxTitle, docTitle).firstOrNull { !it.isNullOrBlank() && it.length <= 60 }
            ?: fullPath.substringAfterLast('/').substringBeforeLast('.').ifBlank { "正文" }
        return Chapter(title = title, content = content, href = fullPath)
    }

    /**
     * 兜底：遍历所有 xhtml，跳过明显的 nav/toc/cover。
     * 用文件名自然排序尽量贴近原书顺序。
     */
    @Throws(EpubException::class)
    private fun parseByFallback(zip: ZipFile): Result {
        // Names are matched over the whole entry path, so a folder called "toc" or "cover" also
        // excludes its files.
        val hrefs = zip.entries().toList()
            .map { it.name }
            .filter { (it.endsWith(".xhtml") || it.endsWith(".html") || it.endsWith(".htm"))
                && !it.contains("nav", true) && !it.contains("toc", true) && !it.contains("cover", true) }
            .sortedWith(NaturalOrder)
        // Unlike `readChapter`, this path has no NCX lookup and no blank-HTML check before
        // conversion.
        val chapters = hrefs.mapNotNull { name ->
            val entry = zip.getEntry(name) ?: return@mapNotNull null
            val html = try {
                zip.getInputStream(entry).use { HtmlToText.readText(it) }
            } catch (e: Exception) {
                return@mapNotNull null
            }
            val content = HtmlToText.toPlainText(html)
            if (content.isBlank()) return@mapNotNull null
            val doc = try {
                Jsoup.parse(html, "")
            } catch (e: Exception) {
                null
            }
            // `selectFirst` returns the first match in document order, so a `title` in the head
            // beats a body h1 here.
            val title = doc?.selectFirst("h1, h2, h3, title")?.text()?.trim()
                ?.takeIf { it.isNotBlank() && it.length <= 60 }
                ?: name.substringAfterLast('/').substringBeforeLast('.')
            Chapter(title = title, content = content, href = name)
        }
        // Thrown only when no entry produced non-blank text.
        if (chapters.isEmpty()) throw EpubException("EPUB 里没找到可读的正文（既无 OPF 也无 xhtml）")
        return Result(title = "未命名书籍", author = "", chapters = chapters, via = "fallback")
    }

    // ---------- utils ----------

    private fun resolve(opfDir: String, href: String): String {
        val clean = normalizeHref(href)
        // For example, opfDir "OEBPS" and href "./Text/c1.xhtml#p2" give "OEBPS/Text/c1.xhtml". An
        // href starting with "/" loses the slash and the opfDir prefix. "../" steps out of a folder.
        val path = if (opfDir.isBlank()) clean
        else if (clean.startsWith("/")) clean.removePrefix("/")
        else "$opfDir/$clean"
        // Segments are kept on a stack: ".." pops one, and at the top it pops nothing. Empty and
        // "." segments vanish, so "OEBPS//Text/../c.xhtml" gives "OEBPS/c.xhtml".
        val out = ArrayList<String>()
        for (seg in path.split('/')) when (seg) {
            ".." -> out.removeLastOrNull()
            "", "." -> {}
            else -> out.add(seg)
        }
        return out.joinToString("/")
    }

    /**
     * For example, "./Text/My%20Ch.xhtml?x=1#a" becomes "Text/My Ch.xhtml". `readChapter` also
     * passes plain zip paths through here for its lookups.
     */
    private fun normalizeHref(href: String): String {
        // 去掉 anchor / query
        var s = href.substringBefore('#').substringBefore('?')
        // hrefs are URLs: %20 and percent-encoded non-ASCII names stand for the zip's plain names.
        s = Uri.decode(s).replace('\\', '/')
        // Only one leading "./" is stripped; `resolve` drops any further "." segments.
        if (s.startsWith("./")) s = s.substring(2)
        return s.trim()
    }

    /**
     * Runs of digits compare by numeric value and all other characters by char code.
     */
    private object NaturalOrder : Comparator<String> {
        override fun compare(a: String, b: String): Int {
            // 拆 [letters|digits]+ token 比较，让 "ch1" < "ch10" < "ch2" → "ch1" < "ch2" < "ch10"
            var i = 0
            var j = 0
            while (i < a.length && j < b.length) {
                val ca = a[i]
                val cb = b[j]
                if (ca.isDigit() && cb.isDigit()) {
                    var ai = i
                    var bj = j
                    while (ai < a.length && a[ai].isDigit()) ai++
                    while (bj < b.length && b[bj].isDigit()) bj++
                    val na = a.substring(i, ai).toLongOrNull() ?: 0L
                    val nb = b.substring(j, bj).toLongOrNull() ?: 0L
                    // Equal values with different zeros, as in "ch01" and "ch1", fall through and
                    // continue after both runs.
                    if (na != nb) return na.compareTo(nb)
                    i = ai; j = bj
                } else {
                    if (ca != cb) return ca.compareTo(cb)
                    i++; j++
                }
            }
            // When one side runs out, the shorter remainder sorts first: "ch1" comes before
            // "ch1a", and "ch01" against "ch1" gives 0.
            return (a.length - i).compareTo(b.length - j)
        }
    }
}
