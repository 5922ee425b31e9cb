package cn.ms.pages.replica.feature

/** 完整章节（含正文）。 */
data class ReaderChapter(
    val id: Long,
    val bookId: Long,
    val index: Int,
    val title: String,
    val content: String,
)
