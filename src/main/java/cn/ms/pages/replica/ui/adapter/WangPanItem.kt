package cn.ms.pages.replica.ui.adapter

/** 网盘相关项。 */
data class WangPanItem(val id: Long, val title: String, val date: String = "", val icon: String? = null)
