/*
 * Category entry with an id, a display name and a selected flag that defaults to false.
 */
package cn.ms.pages.replica.ui.adapter

data class CategoryItem(val id: Long, val name: String, val selected: Boolean = false)
