/*
 * Paginates plain text for a reader: paginate truncates the text to MAX_CHARS, lays out the whole
 * body in one StaticLayout, then greedily groups its lines into pages whose pixel height fits the
 * given height. Paged holds the result and maps between page index, character offset and fraction
 * of the text using the page start offsets. normalize prepares raw text before pagination, and
 * newPaint builds a TextPaint to pass in. Nothing is kept between calls.
 */
package cn.ms.pages.replica.feature.reader

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

/**
 * 纯文本分页器
 *
 * 整本正文构造一份 [StaticLayout]，再按**像素高度**把行切回页。
 *
 * 本类**纯计算、不持有 View/状态**。
 */
object TextPaginator {

    /**
     * 超过该字符数直接截断。
     */
    const val MAX_CHARS = 120_000

    /**
     * 分页结果。
     *
     * @param text 入分页器的正文（可能截断过）
     * @param layout 整本的 [StaticLayout]
     * @param pages 各页的字符区间 + 行区间；页顶 Y 坐标 = `layout.getLineTop(pages[i].startLine)`
     * @param lineCount 总行数
     */
    class Paged(
        val text: String,
        val layout: StaticLayout,
        val pages: List<Page>,
        val lineCount: Int,
    ) {
        val pageCount: Int get() = pages.size

        /** 第 [pageIndex] 页的页顶 Y（= 该页首行的 top）。 */
        fun pageTop(pageIndex: Int): Int {
            // An out-of-range index returns a top of 0 instead of throwing.
            val p = pages.getOrNull(pageIndex) ?: return 0
            return layout.getLineTop(p.startLine)
        }

        /**
         * Out-of-range indices clamp to the first or last page, so -3 gives page 0.
         */
        fun pageAt(index: Int): Page = pages[index.coerceIn(0, pages.lastIndex)]

        /** 字符 offset → 所在页（二分）。 */
        fun pageOfChar(charOffset: Int): Int {
            if (pages.isEmpty()) return 0
            val target = charOffset.coerceIn(0, text.length)
            var lo = 0
            var hi = pages.lastIndex
            while (lo < hi) {
                // Rounding mid up lets lo = mid always make progress, and the search ends on the
                // last page whose startChar <= target. With starts [0, 500, 1000] and target 700,
                // mid 1 sets lo to 1, then mid 2 sets hi to 1, so the result is page 1.
                val mid = (lo + hi + 1) ushr 1
                if (pages[mid].startChar <= target) lo = mid else hi = mid - 1
            }
            return lo
        }

        /** 该页起始位置占正文的比例（0..1）。 */
        fun percentOfPage(pageIndex: Int): Float {
            if (text.isEmpty()) return 0f
            // With startChar 500 in a 2000-char text, the result is 0.25.
            return (pageAt(pageIndex).startChar.toFloat() / text.length).coerceIn(0f, 1f)
        }

        /** 正文比例 → 页码。 */
        fun pageOfPercent(percent: Float): Int {
            // With 0.25 of 2000 chars, the target is offset 500, so the result is the page
            // containing offset 500.
            val target = (percent.coerceIn(0f, 1f) * text.length).toInt()
            return pageOfChar(target)
        }
    }

    /** 一页：对应 [text] 的字符区间 [startChar, endChar)；行区间 [startLine, endLine)。 */
    data class Page(
        val index: Int,
        val startChar: Int,
        val endChar: Int,
        val startLine: Int,
        val endLine: Int,
    )

    /**
     * 执行分页。
     *
     * @param text 纯文本正文
     * @param width 正文可用宽度 px
     * @param height 正文可用高度 px（用于把行切页）
     * @param paint 与页面一致的 TextPaint
     * @param lineSpacingExtraPx 额外行距 px
     */
    fun paginate(
        text: String,
        width: Int,
        height: Int,
        paint: TextPaint,
        lineSpacingExtraPx: Float = 0f,
    ): Paged {
        /**
         * Zero or negative sizes become 1px, so the layout builder and the height split always get
         * a positive value.
         */
        val safeWidth = width.coerceAtLeast(1)
        val safeHeight = height.coerceAtLeast(1)
        /**
         * Paged.text is the truncated body, so every page offset refers to it rather than to the
         * caller's text.
         */
        val body = if (text.length > MAX_CHARS) text.substring(0, MAX_CHARS) else text
        val layout = buildLayout(body, safeWidth, paint, lineSpacingExtraPx)
        val pages = splitByHeight(layout, safeHeight, body.length)
        return Paged(body, layout, pages, layout.lineCount)
    }

    /**
     * 构造整本 [StaticLayout]，不做分块。
     */
    fun buildLayout(
        text: String,
        width: Int,
        paint: TextPaint,
        lineSpacingExtraPx: Float = 0f,
    ): StaticLayout = StaticLayout.Builder
        .obtain(text, 0, text.length, paint, width.coerceAtLeast(1))
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setLineSpacing(lineSpacingExtraPx, 1f)
        .setIncludePad(false)
        .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
        .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
        .apply {
            // setUseLineSpacingFromFallbacks exists only from API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setUseLineSpacingFromFallbacks(true)
            }
        }
        .build()

    /**
     * 把 layout 按像素高度切页：贪心装满一页高度，越过就开新页。
     */
    private fun splitByHeight(layout: StaticLayout, height: Int, textLength: Int): List<Page> {
        val lineCount = layout.lineCount
        // A layout with no lines still yields one page that covers the whole text.
        if (lineCount <= 0) return listOf(Page(0, 0, textLength, 0, 0))
        val out = ArrayList<Page>(lineCount / 10 + 4)
        var pageIndex = 0
        var startLine = 0
        while (startLine < lineCount) {
            val top = layout.getLineTop(startLine)
            var end = startLine
            // 把当前行装进当前页，直到下一行会越过页高度
            while (end + 1 < lineCount && layout.getLineBottom(end + 1) - top <= height) {
                end++
            }
            val startChar = layout.getLineStart(startLine)
            // The last page runs to textLength, so no characters are left off the end.
            val endChar = if (end + 1 >= lineCount) textLength else layout.getLineStart(end + 1)
            out += Page(
                index = pageIndex,
                startChar = startChar.coerceIn(0, textLength),
                endChar = endChar.coerceIn(startChar, textLength),
                startLine = startLine,
                endLine = end + 1,
            )
            pageIndex++
            startLine = end + 1
        }
        if (out.isEmpty()) out += Page(0, 0, textLength, 0, lineCount)
        return out
    }

    /**
     * 把原始纯文本规整为书籍排版：换行分段，每段缩进两个全角空格。
     */
    fun normalize(raw: String): String {
        if (raw.isEmpty()) return ""
        val sb = StringBuilder(raw.length + raw.length / 20)
        var blankRun = 0
        // CRLF and lone CR become LF, so every line ending splits the same way.
        for (rawLine in raw.replace("\r\n", "\n").replace('\r', '\n').split('\n')) {
            val line = rawLine.trim()
            if (line.isEmpty()) {
                blankRun++
                // 连续空行只保留一个，作为段落留白
                if (blankRun == 1 && sb.isNotEmpty()) sb.append('\n')
                continue
            }
            blankRun = 0
            if (sb.isNotEmpty()) sb.append('\n')
            // Each paragraph gets two U+3000 ideographic spaces as its indent.
            sb.append('　').append('　').append(line)
        }
        // trimEnd drops the newline left by trailing blank lines.
        return sb.toString().trimEnd()
    }

    /** 构造与页面一致的阅读用 Paint（默认衬线 + 抗锯齿 + 子像素）。 */
    fun newPaint(fontSizePx: Float, color: Int, typeface: Typeface? = null): TextPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = fontSizePx
            this.color = color
            this.typeface = typeface ?: Typeface.SERIF
            isSubpixelText = true
            textAlign = Paint.Align.LEFT
        }

    /** 快速行数估算（非精确分页依据）。 */
    fun estimateLineCount(text: String, paint: TextPaint, width: Int): Int {
        if (text.isEmpty() || width <= 0) return 0
        // Every character is treated as one CJK glyph wide, and newlines are ignored. With width
        // 1000 and a glyph width of 40, a line holds 25 characters, so 60 characters round up to 3
        // lines.
        val charWidth = paint.measureText("中")
        val perLine = (width / charWidth).toInt().coerceAtLeast(1)
        return (text.length + perLine - 1) / perLine
    }
}
