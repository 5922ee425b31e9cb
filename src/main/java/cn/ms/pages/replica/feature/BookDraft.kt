package cn.ms.pages.replica.feature

/** 创建书籍时携带的元数据。 */
data class BookDraft(
    val title: String,
    val author: String = "",
    val category: String = "",
    val sourcePath: String = "",
    val coverPath: String = "",
    val intro: String = "",
    val narrator: String = "",
)
