/*
 * A global-layout listener that calls SettingsBinder.bind on root after each layout pass. Once the
 * activity is finishing or destroyed, it removes itself instead.
 */
package cn.ms.pages.replica.ui.settings

import android.app.Activity
import android.view.ViewGroup
import android.view.ViewTreeObserver

internal class SettingsBinderInstallListener(
    private val activity: Activity,
    private val root: ViewGroup,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (!activity.isFinishing && !activity.isDestroyed) {
            SettingsBinder.bind(activity, root)
        } else {
            root.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }
}
