package cn.ms.pages.replica.pages

import android.app.Activity

/** 一个页面条目：中文页面名 + 目标 Activity。 */
data class PageEntry(val title: String, val cls: Class<out Activity>)
