/*
 * Advances to the next chapter by launching a fresh player activity at index+1 and finishing the
 * current one. Past the last chapter, it toasts instead.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import cn.ms.pages.replica.data.db.BookEntity
import cn.ms.pages.replica.pages.ActivityAiBoFang

/** 播放下一章；已是最后一章时提示 */
internal class PlayerNextAction(
    private val activity: Activity,
    private val payload: PageContent.PlayerPayload,
    private val book: BookEntity,
) : () -> Unit {
    override fun invoke() {
        // Does nothing once the activity is closing.
        if (activity.isFinishing || activity.isDestroyed) return
        // With 5 chapters and index 3, next is 4 and plays. At index 4, next is 5 and the toast
        // shows.
        val next = payload.index + 1
        if (next < payload.chapters.size) {
            activity.startActivity(
                PageArgs.toChapter(Intent(activity, ActivityAiBoFang::class.java), book.id, next, true),
            )
            activity.finish()
        } else {
            Toast.makeText(activity, "已经是最后一章", Toast.LENGTH_SHORT).show()
        }
    }
}
