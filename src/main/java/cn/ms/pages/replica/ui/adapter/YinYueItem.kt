/*
 * Row model for YinYueAdapter; the optional fields default to empty text, no icon and unchecked.
 */
package cn.ms.pages.replica.ui.adapter

data class YinYueItem(
    val id: Long,
    val title: String,
    val date: String = "",
    val cache: String = "",
    val icon: String? = null,
    val checked: Boolean = false
)
