package cn.ms.pages.replica.ui.adapter

/** 单纯显示一段文本的项。 */
data class TextItem(val id: Long, val text: String)
