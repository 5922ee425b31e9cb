package cn.ms.pages.replica.feature.source

import kotlinx.serialization.Serializable

/** 正文规则：content 取正文元素（`@html` 时保留段落）。 */
@Serializable
data class ContentRule(
    val content: String = "",
)
