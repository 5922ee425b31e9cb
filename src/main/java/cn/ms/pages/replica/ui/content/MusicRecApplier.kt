/*
 * Sends the activity, root view and non-null data unchanged to MusicRecContent.apply.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.view.View

internal object MusicRecApplier : (Activity, View, Any) -> Unit {
    override fun invoke(act: Activity, root: View, data: Any) { MusicRecContent.apply(act, root, data) } }
