/*
 * Turns a site's pages into search hits, book details and a table of contents by applying a
 * BookSource's rule strings through RuleEngine to pages fetched by LegadoClient. Data flows in one
 * chain: search gives SearchItem.bookUrl, bookInfo gives BookMeta.tocUrl, and toc gives TocItems
 * whose urls feed LegadoClient.readChapterText. Relative URLs are made absolute against the
 * location of the page they came from. Rows missing the fields needed for the next step are
 * dropped.
 */
package cn.ms.pages.replica.feature.source

import java.net.URL
import java.net.URLEncoder
import org.jsoup.nodes.Document

/** 书源规则引擎：按书源的搜索 / 详情 / 目录规则，把站点页面解析成搜索结果、书籍信息和目录。 */
object LegadoEngine {

    /** searchUrl 里的 `{{key}}` 换成关键字（按书源编码转义），`{{page}}` 取第 1 页；相对地址按 bookSourceUrl 补全。 */
    suspend fun search(src: BookSource, keyword: String): List<SearchItem> {
        // With no search URL the method returns an empty list without any network call.
        if (src.searchUrl.isBlank()) return emptyList()
        // The keyword is percent-encoded in the source's charset, so a GBK site receives GBK
        // escapes; UTF-8 is used when the charset is blank. An unknown charset name makes
        // URLEncoder throw.
        val key = URLEncoder.encode(keyword, src.charset.ifBlank { "UTF-8" })
        // Only page 1 is requested. The placeholders are replaced first, then the result is
        // resolved against bookSourceUrl, so a search path that starts with "/" keeps the base's
        // scheme and host.
        val doc = LegadoClient.get(src, resolve(src.bookSourceUrl, src.searchUrl.replace("{{key}}", key).replace("{{page}}", "1")))
        val r = src.ruleSearch
        // Each bookList element becomes one hit, and the field rules are evaluated relative to
        // that element. Hits with a blank name or bookUrl are filtered out.
        return RuleEngine.elements(doc, r.bookList).map { el ->
            SearchItem(
                name = RuleEngine.string(el, r.name),
                author = RuleEngine.string(el, r.author),
                bookUrl = abs(doc, RuleEngine.string(el, r.bookUrl)),
                coverUrl = abs(doc, RuleEngine.string(el, r.coverUrl)),
                intro = RuleEngine.string(el, r.intro),
                kind = RuleEngine.string(el, r.kind),
                lastChapter = RuleEngine.string(el, r.lastChapter),
                origin = src.bookSourceName,
            )
        }.filter { it.name.isNotBlank() && it.bookUrl.isNotBlank() }
    }

    /** 详情页信息；规则取不到的字段用搜索结果里的，目录地址取不到时就是详情页本身。 */
    suspend fun bookInfo(src: BookSource, hit: SearchItem): BookMeta {
        val doc = LegadoClient.get(src, hit.bookUrl)
        val r = src.ruleBookInfo
        // Uses the detail-page rule's result, or the search hit's value when that result is blank.
        fun s(rule: String, or: String) = RuleEngine.string(doc, rule).ifBlank { or }
        // coverUrl is resolved after the fallback, so a relative cover URL from the hit also
        // becomes absolute. A blank tocUrl stays blank in abs, which lets ifBlank fall back to the
        // book page itself.
        return BookMeta(
            name = s(r.name, hit.name),
            author = s(r.author, hit.author),
            intro = s(r.intro, hit.intro),
            coverUrl = abs(doc, s(r.coverUrl, hit.coverUrl)),
            kind = s(r.kind, hit.kind),
            lastChapter = s(r.lastChapter, hit.lastChapter),
            tocUrl = abs(doc, RuleEngine.string(doc, r.tocUrl)).ifBlank { hit.bookUrl },
            origin = src.bookSourceName,
        )
    }

    /**
     * Chapters with a blank URL are dropped. Chapters with a blank name are kept.
     */
    suspend fun toc(src: BookSource, tocUrl: String): List<TocItem> {
        val doc = LegadoClient.get(src, tocUrl)
        val r = src.ruleToc
        return RuleEngine.elements(doc, r.chapterList)
            .map { TocItem(RuleEngine.string(it, r.chapterName), abs(doc, RuleEngine.string(it, r.chapterUrl))) }
            .filter { it.url.isNotBlank() }
    }

    /**
     * A blank URL stays blank instead of being resolved to the page's own address, so blank-checks
     * and fallbacks further on still work.
     */
    private fun abs(doc: Document, url: String): String = if (url.isBlank()) "" else resolve(doc.location(), url)

    /**
     * If the base or the URL is malformed, java.net.URL throws and the input URL is returned
     * unchanged.
     */
    private fun resolve(base: String, url: String): String = runCatching { URL(URL(base), url).toString() }.getOrDefault(url)
}
