package cn.ms.pages.replica.feature.reader

/**
 * 阅读主题色板，仅 4 个：
 *  id 1 = 白,
 *  id 2 = 黑,
 *  id 3 = 橙,
 *  id 5 = 绿.
 *  其余 ID 外部传入会自动 fallback 到 1（保存时落地也会被规范到合法值）。
 */
enum class ReaderTheme(
    val id: Int,
    val background: Int,
    val text: Int,
    val secondaryText: Int,
) {
    /**
     * id is the persisted backgroundIndex, not the ordinal, so ids must stay stable; 4 is unused.
     */
    WHITE(1, 0xFFFFFFFF.toInt(), 0xFF171616.toInt(), 0xFF6C6B70.toInt()),
    BLACK(2, 0xFF171616.toInt(), 0xFFC9C9C9.toInt(), 0xFF8A8A8A.toInt()),
    ORANGE(3, 0xFFE0CE9E.toInt(), 0xFF3A2E17.toInt(), 0xFF7A6A45.toInt()),
    GREEN(5, 0xFFCEEACA.toInt(), 0xFF1D3B18.toInt(), 0xFF4C6B47.toInt());

    companion object {
        /**
         * Unknown ids, including 4, fall back to WHITE.
         */
        fun of(id: Int): ReaderTheme = entries.firstOrNull { it.id == id } ?: WHITE

        /** 持久化前规范化：合法 ID 透传，未知 ID 落到 [WHITE]。 */
        fun normalize(id: Int): Int = of(id).id

        fun fromTag(tag: Int): ReaderTheme = of(tag)
    }
}
