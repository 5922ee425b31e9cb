/*
 * Immutable row for the delete list, where checked holds selection and defaults to false.
 */
package cn.ms.pages.replica.ui.adapter

data class JiLuDeleteItem(
    val id: Long,
    val title: String,
    val cover: String? = null,
    val tracks: String = "",
    val isSerial: Boolean = false,
    val core: String = "",
    val narrator: String = "",
    val checked: Boolean = false
)
