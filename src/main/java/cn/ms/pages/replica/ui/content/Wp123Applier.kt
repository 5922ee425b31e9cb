/*
 * Singleton function object forwarding the activity, root view and data to Wp123Content.apply.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.view.View

internal object Wp123Applier : (Activity, View, Any) -> Unit {
    override fun invoke(act: Activity, root: View, data: Any) { Wp123Content.apply(act, root, data) } }
