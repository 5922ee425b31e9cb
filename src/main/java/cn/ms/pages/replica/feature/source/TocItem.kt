package cn.ms.pages.replica.feature.source

/** 目录里的一章：章名 + 正文页地址。 */
data class TocItem(val name: String, val url: String)
