/*
 * Switches to a tapped episode by relaunching the player activity at that chapter index and
 * finishing the current one. Tapping the chapter already playing does nothing.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.content.Intent
import cn.ms.pages.replica.data.db.BookEntity
import cn.ms.pages.replica.pages.ActivityAiBoFang
import cn.ms.pages.replica.ui.adapter.XuanJiItem

/** 点选集直接换章 */
internal class PlayerSeekAction(
    private val payload: PageContent.PlayerPayload,
    private val activity: Activity,
    private val book: BookEntity,
) : (XuanJiItem) -> Unit {
    override fun invoke(item: XuanJiItem) {
        val idx = item.id.toInt()
        if (idx != payload.index) {
            // Unlike PlayerNextAction, it passes no fourth argument to PageArgs.toChapter.
            activity.startActivity(PageArgs.toChapter(Intent(activity, ActivityAiBoFang::class.java), book.id, idx))
            activity.finish()
        }
    }
}
