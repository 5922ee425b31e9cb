package cn.ms.pages.replica.feature

/** 阅读器侧的书籍视图。 */
data class ReaderBook(
    val id: Long,
    val title: String,
    val author: String = "",
    val coverPath: String = "",
    val category: String = "",
    /** 源文件路径。 */
    val sourcePath: String = "",
    val chapterCount: Int = 0,
    val wordCount: Long = 0L,
    val isFavorite: Boolean = false,
)
