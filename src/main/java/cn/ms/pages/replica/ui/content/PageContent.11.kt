package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.content.Context
import cn.ms.pages.replica.data.db.BookEntity
import cn.ms.pages.replica.data.db.ChapterTitle
import cn.ms.pages.replica.ui.adapter.WangPanItem

class PageContent {

    /**
     * 阅读传递包：书籍、章节标题、章节索引与总数、正文以及收藏状态。
     */
    internal data class ReadingPayload(
        val book: BookEntity?,
        val chapterTitle: String,
        val index: Int,
        val total: Int,
        val content: String,
        val favorite: Boolean,
    )

    /**
     * 搜索传递包：关键词、搜索结果、热词与搜索历史。
     */
    private data class SearchPayload(
        val keyword: String,
        val results: List<BookEntity>,
        val hotWords: List<String>,
        val history: List<String>,
    )

    internal data class TuiJianPayload(
        val categories: List<String>,
        val groups: Map<String, List<BookEntity>>
    )

    internal data class WangPanPayload(val items: List<WangPanItem>)

    private data class ZhangHaoPayload(val account: String, val notice: String)

    private data class ZhuanJiPayload(
        val book: BookEntity?,
        val chapters: List<ChapterTitle>,
        val favorite: Boolean
    )

    private object SearchHistory {
        private const val MAX = 10
        private const val SP = "replica_search"
        private const val KEY = "history"

        fun push(context: Context, keyword: String) {
            // Newest keyword goes first, and distinct keeps the first occurrence, so a repeated
            // keyword moves to the front instead of duplicating; with [a, b, c], pushing b gives
            // [b, a, c], capped at MAX.
            val next = (listOf(keyword) + read(context)).distinct().take(MAX)
            context.getSharedPreferences(SP, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY, next.joinToString("\u0001"))
                .apply()
        }

        fun read(context: Context): List<String> {
            val raw = context.getSharedPreferences(SP, Context.MODE_PRIVATE)
                .getString(KEY, "")
                .orEmpty()
            // No stored value splits into a single empty entry, which the filter drops; blank
            // keywords also vanish here.
            return raw.split('\u0001').filter { it.isNotBlank() }.take(MAX)
        }
    }

    // 站点入口：名称与可选的目标 Activity。
    internal data class SiteEntry(val name: String, val target: Class<out Activity>?)

    internal data class SourceRow(val title: String, val key: String, val enabled: Boolean)
}
