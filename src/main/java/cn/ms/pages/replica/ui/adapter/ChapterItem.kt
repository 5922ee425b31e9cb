/*
 * Chapter entry with an id, a title and a free flag that defaults to false.
 */
package cn.ms.pages.replica.ui.adapter

data class ChapterItem(val id: Long, val title: String, val free: Boolean = false)
