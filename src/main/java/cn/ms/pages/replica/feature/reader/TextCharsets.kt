package cn.ms.pages.replica.feature.reader

import java.nio.charset.Charset
import kotlin.text.Charsets

/**
 * Charset guessing for legacy content (GBK/GB18030/UTF-16). The priority is: UTF-8 BOM →
 * UTF-16 BOMs → UTF-16 zero-byte heuristic → strict-UTF-8 validation → GB18030 fallback.
 */
object TextCharsets {

    // Each lookup falls back so a missing charset can never crash at class init.
    val GB18030: Charset = try {
        Charset.forName("GB18030")
    } catch (_: Throwable) {
        Charsets.UTF_8
    }
    val GBK: Charset = try { Charset.forName("GBK") } catch (_: Throwable) { GB18030 }
    val UTF16LE: Charset = try { Charset.forName("UTF-16LE") } catch (_: Throwable) { Charsets.UTF_8 }
    val UTF16BE: Charset = try { Charset.forName("UTF-16BE") } catch (_: Throwable) { Charsets.UTF_8 }

    fun detect(bytes: ByteArray): Charset {
        // UTF-8 BOM
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            return Charsets.UTF_8
        }
        // UTF-16 BOMs
        if (bytes.size >= 2) {
            if (bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) return UTF16LE
            if (bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()) return UTF16BE
        }
        // Heuristic: a high rate of zero bytes at common UTF-16 positions strongly implies UTF-16
        if (looksLikeUtf16(bytes, littleEndian = true)) return UTF16LE
        if (looksLikeUtf16(bytes, littleEndian = false)) return UTF16BE
        // Validate strict UTF-8
        if (isValidUtf8(bytes)) return Charsets.UTF_8
        // Default legacy Chinese code page
        return GB18030
    }

    /** Decode [bytes] to a String with detected charset. */
    fun decode(bytes: ByteArray): String {
        val cs = detect(bytes)
        val s = String(bytes, cs)
        // Strip a leading U+FEFF left over from a decoded BOM
        return if (s.isNotEmpty() && s[0] == '\uFEFF') s.substring(1) else s
    }

    /** UTF-8 structure check: valid lead byte ranges followed by the right number of continuation bytes. */
    private fun isValidUtf8(bytes: ByteArray): Boolean {
        var i = 0
        val n = bytes.size
        while (i < n) {
            val b = bytes[i].toInt() and 0xFF
            val need: Int
            when {
                b < 0x80 -> need = 0
                // Lead bytes 0xC0, 0xC1 and 0xF5 and above are rejected because UTF-8 never uses
                // them.
                b in 0xC2..0xDF -> need = 1
                b in 0xE0..0xEF -> need = 2
                b in 0xF0..0xF4 -> need = 3
                else -> return false
            }
            // A sequence cut off by the end of the buffer fails the check, so text truncated
            // mid-character falls through to GB18030.
            if (i + need >= n) return need == 0  // truncated only valid for plain ASCII
            for (k in 1..need) {
                val c = bytes[i + k].toInt() and 0xFF
                if (c !in 0x80..0xBF) return false
            }
            i += need + 1
        }
        return true
    }

    private fun looksLikeUtf16(bytes: ByteArray, littleEndian: Boolean): Boolean {
        // Fewer than 16 bytes is too little to judge.
        if (bytes.size < 16) return false
        val sample = minOf(bytes.size, 512)
        var zeroHigh = 0
        var checked = 0
        // In little-endian text the high byte of each unit sits at odd offsets; in big-endian text
        // it sits at even ones.
        var i = if (littleEndian) 1 else 0
        while (i < sample) {
            if (bytes[i].toInt() == 0) zeroHigh++
            checked++
            i += 2
        }
        // Needs at least 80% zeros. A 512-byte sample checks 256 positions, which needs 205 zeros.
        return checked > 4 && zeroHigh * 10 >= checked * 8
    }
}
