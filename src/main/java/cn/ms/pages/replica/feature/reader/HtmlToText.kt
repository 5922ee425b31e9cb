package cn.ms.pages.replica.feature.reader

import java.io.InputStream
import java.util.Locale
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode

/**
 * HTML → plain Chinese text, using the `jsoup` parser.
 *
 * Core goal: prose inline tags (`<em><span><a><strong>` etc.) are unwrapped so their text
 * acts as one; only block-level tags insert line breaks — so
 * `<p>前<em>著</em>後</p>` yields `前著後`, not `前\n著\n後`.
 */
object HtmlToText {

    /** Block-level tags that force a line break. */
    private val BLOCK_TAGS = setOf(
        "p", "div", "br", "li", "tr",
        "h1", "h2", "h3", "h4", "h5", "h6",
        "blockquote", "section", "article", "header", "footer", "pre", "hr",
    )

    /** Decode an entry's raw bytes with auto charset detection (GBK/UTF-16/etc). */
    fun readText(input: InputStream): String {
        val bytes = input.readBytes()
        // Unlike TextCharsets.decode, this keeps any leading U+FEFF left by a BOM.
        return String(bytes, TextCharsets.detect(bytes))
    }

    fun toPlainText(html: String): String {
        val doc = try {
            Jsoup.parse(html, "")
        } catch (e: Exception) {
            // If parsing fails, the input is returned unchanged, markup included.
            return html
        }
        doc.select("script, style, head, nav, svg, iframe, noscript").remove()
        val root: Element = doc.body() ?: doc
        // Sized from the visible text plus some room for inserted line breaks.
        val sb = StringBuilder(root.text().length + 256)
        appendNode(root, sb)
        return normalizePlain(sb.toString())
    }

    private fun appendNode(node: Element, sb: StringBuilder) {
        for (child in node.childNodes()) {
            when (child) {
                is TextNode -> {
                    val t = child.text()
                    // Whitespace-only nodes between tags are dropped, so indentation in the markup
                    // adds nothing. Spaces inside non-blank text stay.
                    if (t.isNotBlank()) sb.append(t)
                }
                is Element -> {
                    val tag = child.tagName().lowercase(Locale.ROOT)
                    val isBlock = tag in BLOCK_TAGS
                    // Adds a break before and after each block, never at the very start and never
                    // doubled, so nested blocks produce a single newline.
                    if (isBlock && sb.isNotEmpty() && !sb.endsWith("\n")) sb.append('\n')
                    appendNode(child, sb)
                    if (isBlock && sb.isNotEmpty() && !sb.endsWith("\n")) sb.append('\n')
                }
            }
        }
    }

    /**
     * Normalize plain text: CRLF→LF, &nbsp;→空格, collapse horizontal whitespace, merge blank-line runs,
     * trim both ends.
     */
    fun normalizePlain(raw: String): String {
        val out = StringBuilder(raw.length)
        var blank = 0
        for (line in raw.replace("\r\n", "\n").replace('\r', '\n').split('\n')) {
            // Only runs of two or more spaces, tabs or U+3000 shrink to one space. A single tab
            // inside a line survives.
            val t = line.replace('\u00A0', ' ').replace(Regex("[ \\t\u3000]{2,}"), " ").trim()
            if (t.isEmpty()) {
                blank++
                if (blank == 1 && out.isNotEmpty()) out.append('\n')  // keep at most one blank line
            } else {
                blank = 0
                if (out.isNotEmpty()) out.append('\n')
                out.append(t)
            }
        }
        // Drops the trailing newline that a final blank run leaves behind.
        return out.toString().trim()
    }
}
