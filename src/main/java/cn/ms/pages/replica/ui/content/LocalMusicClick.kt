/*
 * Responds to a tap on a local music row only with a toast naming its title. Nothing is played.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import cn.ms.pages.replica.ui.adapter.YinYueItem
import cn.ms.pages.replica.ui.behavior.PageActions

/** 本地音乐点击：仅 toast */
internal class LocalMusicClick(
    private val activity: Activity,
) : (YinYueItem) -> Unit {
    override fun invoke(item: YinYueItem) {
        PageActions.toast(activity, "点开：${item.title}")
    }
}
