/*
 * Holds the cache key, chapter, index, activity, source, page root and closeOld flag in read-only
 * fields set at construction. Running it later, or more than once, therefore calls
 * PageContent.onTocItemClick with those same values each time.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.view.View
import cn.ms.pages.replica.feature.source.BookSource
import cn.ms.pages.replica.feature.source.TocItem

/**
 * 目录 item 点击时投递的任务，把捕获的参数原样交给 [PageContent.onTocItemClick]。
 */
internal class TocClickRunnable(
    private val cacheKey: String,
    private val chapter: TocItem,
    private val index: Int,
    private val activity: Activity,
    private val source: BookSource,
    private val pageRoot: View,
    private val closeOld: Boolean,
) : Runnable {
    override fun run() = PageContent.onTocItemClick(
        cacheKey, chapter, index, activity, source, pageRoot, closeOld)
}
