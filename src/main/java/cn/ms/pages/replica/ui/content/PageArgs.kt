/*
 * Defines the Intent extra keys used between pages and keeps the last values read from them. The
 * to* helpers put extras on a caller's Intent and return it, so calls can be chained. read copies
 * bookId, chapterIndex and keyword from an incoming Intent into shared singleton state, so the
 * properties reflect the current page only after read runs.
 */
package cn.ms.pages.replica.ui.content

import android.content.Intent

/**
 * 页面间传参：所有跳转都通过 Intent extra 传递。
 */
object PageArgs {
    const val EXTRA_BOOK_ID = "bookId"
    const val EXTRA_CHAPTER_INDEX = "chapterIndex"
    const val EXTRA_KEYWORD = "keyword"
    const val EXTRA_AUTO_PLAY = "autoPlay"
    // true=远程章节
    const val EXTRA_REMOTE = "remoteChapter"

    var bookId: Long = 0L; private set
    var chapterIndex: Int = 0; private set
    var keyword: String = ""; private set

    /**
     * A null intent or a missing extra resets the value to 0 or an empty string, which replaces
     * whatever the previous read stored.
     */
    fun read(intent: Intent?) {
        bookId = intent?.getLongExtra(EXTRA_BOOK_ID, 0L) ?: 0L
        chapterIndex = intent?.getIntExtra(EXTRA_CHAPTER_INDEX, 0) ?: 0
        keyword = intent?.getStringExtra(EXTRA_KEYWORD).orEmpty()
    }

    fun toBook(intent: Intent, bookId: Long): Intent = intent.putExtra(EXTRA_BOOK_ID, bookId)

    /**
     * autoPlay is always written, as false unless the caller passes true.
     */
    fun toChapter(intent: Intent, bookId: Long, index: Int, autoPlay: Boolean = false): Intent =
        intent.putExtra(EXTRA_BOOK_ID, bookId)
            .putExtra(EXTRA_CHAPTER_INDEX, index)
            .putExtra(EXTRA_AUTO_PLAY, autoPlay)

    /** 打开远程章节的第 index 项 */
    fun toRemoteChapter(intent: Intent, index: Int): Intent =
        intent.putExtra(EXTRA_REMOTE, true).putExtra(EXTRA_CHAPTER_INDEX, index)

    fun toKeyword(intent: Intent, keyword: String): Intent = intent.putExtra(EXTRA_KEYWORD, keyword)
}
