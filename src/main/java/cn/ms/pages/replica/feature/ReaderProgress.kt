package cn.ms.pages.replica.feature

/**
 * 阅读器消费用的进度特征 —— 与 [HistoryEntity] 特征对齐。
 */
data class ReaderProgress(
    val bookId: Long,
    val chapterId: Long,
    val chapterIndex: Int,
    val charOffset: Int = 0,
    val durationMs: Long = 0,
    val updatedAt: Long = System.currentTimeMillis(),
)
