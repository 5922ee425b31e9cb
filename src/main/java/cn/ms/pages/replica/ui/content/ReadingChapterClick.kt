/*
 * Jumps to chapter i by starting a new reading activity for this book at that index and finishing
 * the current one, so the old page closes.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.content.Intent
import cn.ms.pages.replica.data.db.BookEntity
import cn.ms.pages.replica.pages.ActivityAi1KanShu

/** 点章节：重开阅读页到该章 */
internal class ReadingChapterClick(
    private val activity: Activity,
    private val book: BookEntity,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        activity.startActivity(PageArgs.toChapter(Intent(activity, ActivityAi1KanShu::class.java), book.id, i))
        activity.finish()
    }
}
