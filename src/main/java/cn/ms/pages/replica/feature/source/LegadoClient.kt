/*
 * Network layer for book sources. get fetches a URL with the source's request headers, decodes the
 * body in the source's charset and returns a Jsoup Document. content runs the source's content
 * rule over that document and turns the selected HTML into plain text. Every request goes through
 * one shared OkHttpClient (10 s connect, 15 s read) on Dispatchers.IO.
 */
package cn.ms.pages.replica.feature.source

import cn.ms.pages.replica.feature.reader.HtmlToText
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/** 书源网络层：按书源的请求头 / 编码取页面，并按正文规则取章节正文。 */
object LegadoClient {

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()

    /** GET 一页并解析成 Document（baseUri = url）。header 是 JSON 对象形式的请求头，charset 不空时按它解码。 */
    suspend fun get(src: BookSource, url: String): Document = withContext(Dispatchers.IO) {
        // Request.Builder.url throws for a malformed URL, and that exception propagates to the
        // caller.
        val req = Request.Builder().url(url)
        // If header is blank, is not JSON, or is not a JSON object, runCatching yields null and
        // the request is sent without extra headers.
        runCatching { Json.parseToJsonElement(src.header).jsonObject }.getOrNull()
            ?.forEach { (k, v) -> req.header(k, v.jsonPrimitive.content) }
        // use closes the response even when one of the IOExceptions below is thrown.
        http.newCall(req.build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} $url")
            val body = resp.body ?: throw IOException("empty body $url")
            // The charset is chosen in this order: the source's charset field, then the
            // Content-Type charset, then UTF-8. Charset.forName throws for an unknown name.
            val charset = if (src.charset.isNotBlank()) Charset.forName(src.charset)
            else body.contentType()?.charset() ?: Charsets.UTF_8
            // The url is passed as the base URI, so doc.location() returns it later and relative
            // links can be resolved against it.
            Jsoup.parse(String(body.bytes(), charset), url)
        }
    }

    /** 章节正文（纯文本，段落换行保留）。 */
    suspend fun content(src: BookSource, url: String): String =
        HtmlToText.toPlainText(RuleEngine.string(get(src, url), src.ruleContent.content))

    /**
     * Fetches the chapter's page and extracts its text with the source's content rule.
     */
    suspend fun readChapterText(src: BookSource, ch: TocItem): String = content(src, ch.url)
}
