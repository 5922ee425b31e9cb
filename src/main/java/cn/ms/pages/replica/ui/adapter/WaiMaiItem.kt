package cn.ms.pages.replica.ui.adapter

/** 外卖项：名称 + 图标(可选)。 */
data class WaiMaiItem(val id: Long, val name: String, val icon: String? = null)
