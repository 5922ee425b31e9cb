/*
 * Read-only row for XiaZaiLeiBiaoAdapter; size defaults empty, checked false.
 */
package cn.ms.pages.replica.ui.adapter

data class XiaZaiLeiBiaoItem(
    val id: Long,
    val title: String,
    val size: String = "",
    val checked: Boolean = false
)
