/*
 * Splits paragraph text into trimmed chunks for text-to-speech by walking the characters once into
 * a StringBuilder and flushing it to the output list at line breaks, at sentence-ending
 * punctuation, at clause punctuation once softLimit is reached, or at hardLimit. splitWithRanges
 * runs split first and then searches the original text forward from a cursor to recover each
 * chunk's offsets. softLimit and hardLimit are mutable object state that every call reads.
 */
package cn.ms.pages.replica.feature.tts

/**
 * 标点断句分块器。
 *
 * 切分规则（按优先级）：
 *   1. 句终标点（。！？…；!?;）                → 立即切句；紧随其后的引号/括号并入本句。
 *   2. 从句标点（，、：,）                      → 累计长度 ≥ softLimit 时切句。
 *   3. 硬上限                                   → 累计长度 ≥ hardLimit 时在最近 40 字内的从句标点处切，
 *                                                 找不到则整块切出。
 *   4. 换行                                     → 切句，换行符本身丢弃。
 *
 * 输出的分句带 (start, end) 偏移，方便 TTS 高亮 / 进度。
 */
object SentenceSplitter {

    private const val MAIN_PUNCT = "。！？…；!?;"
    private const val SOFT_PUNCT = "，、：,"
    private const val CLOSERS    = "”’」』）)】》"

    /** 单分句累积达到此长度（字符数）时在从句标点处切句。 */
    var softLimit: Int = 24

    /** 单分句累积达到此长度（字符数）时在最近从句标点处切句。 */
    var hardLimit: Int = 120

    /**
     * 将段落文本切分为分句块。
     *
     * @param text  段落文本；其中的换行处会切句。
     * @return 分句块列表（不含空白或空串；首尾空白已 trim）。
     */
    fun split(text: String): List<String> {
        val out = ArrayList<String>(64)
        val sb  = StringBuilder()
        var i   = 0
        val n   = text.length

        while (i < n) {
            val c = text[i]
            when {
                // 换行处切句，换行符本身不保留
                c == '\n' || c == '\r' -> flush(sb, out).also { i++ }
                // 句终标点：跟随闭合括号一并收入。
                else -> {
                    sb.append(c)
                    var j = i + 1
                    // Closing quotes and brackets right after any character join the buffer here,
                    // so in 。” both characters end up in one chunk.
                    while (j < n && text[j] in CLOSERS) {
                        sb.append(text[j]); j++
                    }
                    val isMainPunct = c in MAIN_PUNCT || (j > i + 1 && text[j - 1] in MAIN_PUNCT)
                    when {
                        isMainPunct -> flush(sb, out)
                        // The soft limit is only checked when the current character is clause
                        // punctuation; with softLimit 24, a comma that brings the buffer to 24 or
                        // more characters ends the chunk.
                        c in SOFT_PUNCT && sb.length >= softLimit -> flush(sb, out)
                        sb.length >= hardLimit -> {
                            // 在最近一个从句标点处切；找不到则强制切块
                            val cut = lastSoftIndex(sb)
                            // The head keeps the punctuation and the tail stays buffered; for a
                            // 120-character buffer with a comma at index 100, 101 characters are
                            // emitted and 19 remain.
                            if (cut > 0) {
                                val head = sb.substring(0, cut + 1)
                                val tail = sb.substring(cut + 1)
                                addIfNotBlank(head, out)
                                sb.setLength(0); sb.append(tail)
                            } else {
                                flush(sb, out)
                            }
                        }
                    }
                    i = j
                }
            }
        }
        flush(sb, out)
        return out
    }

    /**
     * 切分并附带 (start,end) 段内偏移。
     * 用于 TTS 将实际朗读句子与屏幕高亮对齐。
     */
    fun splitWithRanges(text: String): List<Sentence> {
        val raw = split(text)
        val out = ArrayList<Sentence>(raw.size)
        var cursor = 0
        raw.forEachIndexed { i, s ->
            val found = text.indexOf(s, cursor)
            // If the trimmed chunk is not found, the cursor is used as the start, so later offsets
            // can drift.
            val start = if (found >= 0) found else cursor
            val end   = start + s.length
            out.add(Sentence(i, s, start, end))
            cursor = end
        }
        return out
    }

    /**
     * index is the chunk's position in the list; start and end are a half-open range within the
     * paragraph.
     */
    data class Sentence(val index: Int, val text: String, val start: Int, val end: Int)

    /** 反向找最近一句软断点；找不到返回 -1。 */
    private fun lastSoftIndex(sb: StringBuilder): Int {
        // 限制反向扫描长度，最多回退 40 个字符
        var k = sb.length - 1
        /**
         * This bounds the backward scan; for a 120-character buffer, k runs from 119 down to 80
         * only.
         */
        val max = maxOf(0, sb.length - 40)
        while (k >= max) {
            if (sb[k] in SOFT_PUNCT) return k
            k--
        }
        return -1
    }

    private fun flush(sb: StringBuilder, out: MutableList<String>) {
        if (sb.isEmpty()) return
        val s = sb.toString()
        addIfNotBlank(s, out)
        sb.setLength(0)
    }

    private fun addIfNotBlank(raw: String, out: MutableList<String>) {
        // Only these four characters are trimmed, so other whitespace survives at the ends.
        val t = raw.trim(' ', '\t', '\u3000', '\u00A0')
        if (t.isNotEmpty()) out.add(t)
    }
}
