package cn.ms.pages.replica.ui.adapter

/** 日志列表项数据。*/
data class LogItem(
    val id: Long,
    val text: String
)
