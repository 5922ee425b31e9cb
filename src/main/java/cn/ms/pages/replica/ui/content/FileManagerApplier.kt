/*
 * Forwards the activity, root view and non-null data unchanged to FileManagerContent.apply.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.view.View

internal object FileManagerApplier : (Activity, View, Any) -> Unit {
    override fun invoke(act: Activity, root: View, data: Any) { FileManagerContent.apply(act, root, data) } }
