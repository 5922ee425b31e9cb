/*
 * On "delete", removes the file named by the row title from the music directories and toasts
 * success or failure.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import cn.ms.pages.replica.ui.adapter.YinYueItem
import cn.ms.pages.replica.ui.behavior.PageActions
import java.io.File

internal class LocalMusicDeleteAction(
    private val activity: Activity,
) : (YinYueItem, String) -> Unit {
    override fun invoke(item: YinYueItem, action: String) {
        if (action == "delete") {
            // any stops at the first directory where the delete succeeds.
            val deleted = PageContent.musicDirs(activity).any { File(it, item.title).delete() }
            PageActions.toast(activity, if (deleted) "已删除 ${item.title}" else "删除失败：${item.title}")
        }
    }
}
