package cn.ms.pages.replica.feature.source

/**
 * 搜索页的条目 —— 书源搜索结果中的单条结果。
 */
data class SearchItem(
    val name: String,
    val author: String,
    /** 打开详情/目录/正文所用的 URL */
    val bookUrl: String,
    val coverUrl: String = "",
    val intro: String = "",
    val kind: String = "",
    val lastChapter: String = "",
    val origin: String = "",
)
