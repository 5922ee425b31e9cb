/*
 * Holds one book source's address, flags, request settings and parsing rules as a serializable
 * value; every field has a default, so data lacking some fields still decodes.
 */
package cn.ms.pages.replica.feature.source

import kotlinx.serialization.Serializable

/** 书源数据结构 */
@Serializable
data class BookSource(
    val bookSourceUrl: String = "",
    val bookSourceName: String = "",
    val bookSourceGroup: String = "默认",
    val bookSourceType: Int = 0,
    val enabled: Boolean = true,
    val enabledExplore: Boolean = false,
    val searchUrl: String = "",
    val exploreUrl: String = "",
    val header: String = "",
    val charset: String = "",
    val ruleSearch: SearchRule = SearchRule(),
    val ruleBookInfo: BookInfoRule = BookInfoRule(),
    val ruleToc: TocRule = TocRule(),
    val ruleContent: ContentRule = ContentRule(),
) {
    val key: String get() = "${bookSourceUrl.trimEnd('/')}|$bookSourceName"
}
