/*
 * A process-wide holder that passes the currently opened online book and its fetched chapter
 * between screens. Each field is @Volatile, so a write on one thread is visible on others. The
 * fields are still set one by one without a shared lock, so a reader can see a new pending book
 * alongside an older chapter. Cover loading is forwarded to Covers.
 */
package cn.ms.pages.replica.feature.source

import android.widget.ImageView
import cn.ms.pages.replica.ui.adapter.Covers

/**
 * 在线书交接（进程内）：书源搜索里打开的那本书、正在读的章节，在详情页 / 阅读页 / 下载页之间传递。
 */
object RemoteBridge {

    /**
     * A snapshot of one online book. sourceKey identifies its BookSource, and tocUrl plus chapters
     * carry its table of contents.
     */
    data class RemoteBook(
        val sourceKey: String,
        val sourceName: String,
        val name: String,
        val author: String,
        val intro: String,
        val coverUrl: String,
        val kind: String,
        val lastChapter: String,
        val tocUrl: String,
        val chapters: List<TocItem>,
    )

    /** 当前打开的在线书。 */
    @Volatile var pending: RemoteBook? = null

    /** 已取到的章节：章名 to 正文。 */
    @Volatile var chapter: Pair<String, String>? = null

    /** 当前章节序号，-1 = 无。 */
    @Volatile var chapterIndex: Int = -1

    /** 在线书封面。 */
    fun loadImage(target: ImageView?, url: String) = Covers.load(target, url)
}
