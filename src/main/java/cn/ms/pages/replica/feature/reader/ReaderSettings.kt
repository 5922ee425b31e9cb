/*
 * Holds the reader's layout, theme, page-mode, screen, TTS and auto-read options as an immutable
 * value with defaults. clamped() returns a copy with the numeric fields forced into fixed ranges,
 * the background id mapped through ReaderTheme.normalize and the page mode reduced to one of two
 * constants. The companion's speed ladder lets faster and slower move a TTS speed one step along a
 * fixed list.
 */
package cn.ms.pages.replica.feature.reader

/**
 * 阅读设置项；序列化到 SharedPreferences 用 Int/Float/Long。
 */
data class ReaderSettings(
    val fontSizeSp: Int = 20,
    val lineSpacingMult: Float = 1.5f,
    val paragraphSpacingDp: Int = 8,
    val horizontalPaddingDp: Int = 20,
    val verticalPaddingDp: Int = 12,
    val backgroundIndex: Int = ReaderTheme.WHITE.id,
    val pageMode: Int = PAGE_MODE_HORIZONTAL,
    val hideStatusBar: Boolean = false,
    val keepScreenOn: Boolean = false,
    /** TTS 语速（0.5~3.0，1.0=正常）。 */
    val ttsSpeed: Float = 1.0f,
    /** TTS 音调（0.5~2.0，1.0=正常）。 */
    val ttsPitch: Float = 1.0f,
    /** 自动阅读间隔，单位 ms，默认 15s（3s~120s）。 */
    val autoReadIntervalMs: Long = 15_000L,
) {
    /**
     * Returns a copy and leaves the booleans unchanged; e.g. font 40 becomes 32, line spacing 0.8
     * becomes 1.0, and any pageMode other than 1 (say 0 or 3) becomes 2.
     */
    fun clamped(): ReaderSettings = copy(
        fontSizeSp = fontSizeSp.coerceIn(MIN_FONT_SP, MAX_FONT_SP),
        lineSpacingMult = lineSpacingMult.coerceIn(1.0f, 2.0f),
        paragraphSpacingDp = paragraphSpacingDp.coerceIn(0, 32),
        horizontalPaddingDp = horizontalPaddingDp.coerceIn(0, 60),
        verticalPaddingDp = verticalPaddingDp.coerceIn(0, 60),
        backgroundIndex = ReaderTheme.normalize(backgroundIndex),
        pageMode = if (pageMode == PAGE_MODE_VERTICAL) PAGE_MODE_VERTICAL else PAGE_MODE_HORIZONTAL,
        ttsSpeed = ttsSpeed.coerceIn(0.5f, 3.0f),
        ttsPitch = ttsPitch.coerceIn(0.5f, 2.0f),
        autoReadIntervalMs = autoReadIntervalMs.coerceIn(3_000L, 120_000L),
    )

    companion object {
        const val MIN_FONT_SP = 12
        const val MAX_FONT_SP = 32
        const val PAGE_MODE_VERTICAL = 1
        const val PAGE_MODE_HORIZONTAL = 2

        // Speed step ladder (0.5x ... 3.0x) used by faster/slower.
        val SPEED_STEPS = floatArrayOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 3.0f)

        // Picks the first step more than 0.01 above current, so 1.0 gives 1.25 and an off-ladder
        // 1.1 also gives 1.25; the tolerance keeps a value just under a step, such as 0.9999, from
        // landing on that same step, and anything from 2.99 up stays at 3.0.
        fun faster(current: Float): Float =
            SPEED_STEPS.firstOrNull { it > current + 0.01f } ?: SPEED_STEPS.last()

        // Mirrors faster: the last step more than 0.01 below current, so 1.0 gives 0.75; anything
        // at or below 0.51 stays at 0.5.
        fun slower(current: Float): Float =
            SPEED_STEPS.lastOrNull { it < current - 0.01f } ?: SPEED_STEPS.first()
    }
}
