package cn.ms.pages.replica.ui.content

import android.content.Context

/**
 * 书籍详情页的加载器：忽略 Context，直接从 [PageArgs] 取 bookId。
 */
internal object BookIdLoader : (Context) -> Any? {
    /**
     * Reads PageArgs.bookId on each call, not when the object is created.
     */
    override fun invoke(ctx: Context): Any? = PageArgs.bookId }
