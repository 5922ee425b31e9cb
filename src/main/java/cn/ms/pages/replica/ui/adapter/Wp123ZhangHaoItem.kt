/*
 * Read-only row for Wp123ZhangHaoAdapter: id, order text and title.
 */
package cn.ms.pages.replica.ui.adapter

data class Wp123ZhangHaoItem(
    val id: Long,
    val order: String,
    val title: String
)
