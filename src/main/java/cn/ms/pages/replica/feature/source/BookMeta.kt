/*
 * Book record with no defaults and no @Serializable; it drops BookInfoRule's wordCount and adds
 * origin.
 */
package cn.ms.pages.replica.feature.source

data class BookMeta(
    val name: String,
    val author: String,
    val intro: String,
    val coverUrl: String,
    val kind: String,
    val lastChapter: String,
    val tocUrl: String,
    val origin: String,
)
