package cn.ms.pages.replica.feature.source

import kotlinx.serialization.Serializable

/**
 * 搜索规则：bookList 取结果列表元素，其余规则作用在每个结果元素上。
 */
@Serializable
data class SearchRule(
    val bookList: String = "",
    val name: String = "",
    val author: String = "",
    val intro: String = "",
    val kind: String = "",
    val lastChapter: String = "",
    val coverUrl: String = "",
    val bookUrl: String = "",
)
