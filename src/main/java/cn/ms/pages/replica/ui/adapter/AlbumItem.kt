/*
 * Immutable album row data; only progress is nullable, other extras have defaults.
 */
package cn.ms.pages.replica.ui.adapter

data class AlbumItem(
    val id: Long,
    val order: String,
    val title: String,
    val attr: String = "",
    val progress: String? = null,
    val downloaded: Boolean = false
)
