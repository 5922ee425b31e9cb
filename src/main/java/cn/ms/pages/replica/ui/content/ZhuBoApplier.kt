/*
 * Hands the activity, root view and non-null data unchanged to ZhuBoContent.apply.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.view.View

internal object ZhuBoApplier : (Activity, View, Any) -> Unit {
    override fun invoke(act: Activity, root: View, data: Any) { ZhuBoContent.apply(act, root, data) } }
