/*
 * Immutable row data for a download list, where only id and title are required.
 */
package cn.ms.pages.replica.ui.adapter

data class DownloadItem(
    val id: Long,
    val title: String,
    val cover: String? = null,
    val hint: String = "",
    val count: String = "",
    val size: String = ""
)
