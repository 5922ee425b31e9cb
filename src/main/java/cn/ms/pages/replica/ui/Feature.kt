package cn.ms.pages.replica.ui

/**
 * 功能项：标题 + 副标题。
 */
data class Feature(
    val title: String,
    val subtitle: String,
    val origin: String,
    val web: Boolean = false,
)
