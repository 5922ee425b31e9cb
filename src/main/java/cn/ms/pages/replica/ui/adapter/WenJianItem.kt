/*
 * Read-only file row data: id and title required, other fields default.
 */
package cn.ms.pages.replica.ui.adapter

data class WenJianItem(
    val id: Long,
    val title: String,
    val date: String = "",
    val path: String = "",
    val icon: String? = null,
    val checked: Boolean = false
)
