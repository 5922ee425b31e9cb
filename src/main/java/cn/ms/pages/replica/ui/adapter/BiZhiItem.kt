/*
 * Row data for BiZhiAdapter; a null cover is still handed to Covers.load.
 */
package cn.ms.pages.replica.ui.adapter

data class BiZhiItem(
    val id: Long,
    val title: String,
    val cover: String? = null
)
