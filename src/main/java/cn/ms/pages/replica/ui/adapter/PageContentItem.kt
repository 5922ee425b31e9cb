package cn.ms.pages.replica.ui.adapter

/** 页面内容列表项数据。*/
data class PageContentItem(
    val id: Long,
    val bookTitle: String = "",
    val pageNo: String = "",
    val content: String,
    val time: String = "",
    val battery: String = ""
)
