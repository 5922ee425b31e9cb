package cn.ms.pages.replica.feature.source

import kotlinx.serialization.Serializable

/**
 * 目录规则。
 *
 * @param chapterList 章节列表规则
 * @param chapterName 章节名规则
 * @param chapterUrl  章节地址规则
 */
@Serializable
data class TocRule(
    val chapterList: String = "",
    val chapterName: String = "",
    val chapterUrl: String = "",
)
