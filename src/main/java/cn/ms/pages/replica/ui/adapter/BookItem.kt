/*
 * Immutable book row data; only id and title are required, while cover, lastChapter and progress
 * may be null.
 */
package cn.ms.pages.replica.ui.adapter

data class BookItem(
    val id: Long,
    val title: String,
    val narrator: String = "",
    val cover: String? = null,
    val tracks: String = "",
    val isSerial: Boolean = false,
    val core: String = "",
    val intro: String = "",
    val lastChapter: String? = null,
    val isTop: Boolean = false,
    val isUpdate: Boolean = false,
    val progress: String? = null
)
