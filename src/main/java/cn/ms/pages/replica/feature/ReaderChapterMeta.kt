package cn.ms.pages.replica.feature

/**
 * 阅读器消费用的章节元数据。
 *
 * 来源：目录查询结果（id / chapterIndex / title），字数默认为 0。
 */
data class ReaderChapterMeta(
    val id: Long,
    val index: Int,
    val title: String,
    val wordCount: Int = 0,
)
