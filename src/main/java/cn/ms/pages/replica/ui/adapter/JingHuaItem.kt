package cn.ms.pages.replica.ui.adapter

/** 精华规则管理列表项数据。*/
data class JingHuaItem(
    val id: Long,
    val title: String,
    val rule: String = "",
    val remark: String = "",
    val checked: Boolean = false
)
