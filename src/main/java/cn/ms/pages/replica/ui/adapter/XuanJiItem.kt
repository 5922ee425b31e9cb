/*
 * Immutable row model: an id, label text and a selected flag that defaults to false.
 */
package cn.ms.pages.replica.ui.adapter

data class XuanJiItem(
    val id: Long,
    val text: String,
    val selected: Boolean = false
)
