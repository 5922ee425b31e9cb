/*
 * Does nothing on attach. When the reading view leaves the window, it saves payload.index as the
 * book's progress through ReadingExtras and then stops auto-reading.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.view.View

import cn.ms.pages.replica.data.db.BookEntity

/** 离屏时落库阅读记录并停自动翻页。 */
class ReadingAttachListener(
    private val activity: Activity,
    private val root: View,
    private val book: BookEntity,
    private val payload: PageContent.ReadingPayload,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {}
    override fun onViewDetachedFromWindow(v: View) {
        ReadingExtras.flushProgress(activity, root, book.id, payload.index)
        ReadingExtras.detachAutoRead()
    }
}
