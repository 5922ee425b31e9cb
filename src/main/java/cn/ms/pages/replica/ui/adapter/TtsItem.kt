package cn.ms.pages.replica.ui.adapter

/** 音色：序号 + 标题。 */
data class TtsItem(val id: Long, val order: String, val title: String)
