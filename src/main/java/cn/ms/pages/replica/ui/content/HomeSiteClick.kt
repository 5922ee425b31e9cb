/*
 * Launches the home-page site whose list position equals the tapped item's ID, with no transition
 * animation. An unknown index or a null target does nothing.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.content.Intent
import cn.ms.pages.replica.ui.adapter.XiaoGongJuItem

internal class HomeSiteClick(
    private val payload: PageContent.HomePayload,
    private val activity: Activity,
) : (XiaoGongJuItem) -> Unit {
    override fun invoke(item: XiaoGongJuItem) {
        payload.sites.getOrNull(item.id.toInt())?.target?.let {
            activity.startActivity(Intent(activity, it))
            activity.overridePendingTransition(0, 0)
        }
    }
}
