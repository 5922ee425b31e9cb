/*
 * Opens the reader for a tapped local book card by passing the card's ID to PageContent.openBook.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import cn.ms.pages.replica.ui.adapter.BookItem

/** 本地书卡片点击：开阅读 */
internal class LocalBookClick(
    private val activity: Activity,
) : (BookItem) -> Unit {
    override fun invoke(item: BookItem) {
        PageContent.openBook(activity, item.id)
    }
}
