/*
 * Row data for BeijingAdapter; selected sets row opacity, and image may be null.
 */
package cn.ms.pages.replica.ui.adapter

data class BeijingItem(
    val id: Long,
    val title: String,
    val image: String? = null,
    val selected: Boolean = false
)
