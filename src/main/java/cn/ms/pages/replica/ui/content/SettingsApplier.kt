/*
 * Singleton function value that forwards its three arguments directly to SettingsContent.apply.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.view.View

internal object SettingsApplier : (Activity, View, Any) -> Unit {
    override fun invoke(act: Activity, root: View, data: Any) {
        SettingsContent.apply(act, root, data) } }
