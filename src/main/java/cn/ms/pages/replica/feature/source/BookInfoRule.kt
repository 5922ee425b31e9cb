/*
 * Groups eight string fields describing a book, each defaulting to an empty string.
 */
package cn.ms.pages.replica.feature.source

import kotlinx.serialization.Serializable

/**
 * The defaults let kotlinx.serialization decode input that leaves out any of these keys.
 */
@Serializable
data class BookInfoRule(
    val name: String = "",
    val author: String = "",
    val intro: String = "",
    val kind: String = "",
    val lastChapter: String = "",
    val coverUrl: String = "",
    val tocUrl: String = "",
    val wordCount: String = "",
)
