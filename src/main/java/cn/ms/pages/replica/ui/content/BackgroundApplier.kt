/*
 * Stateless function value that forwards the activity, root view and non-null data to
 * BackgroundContent.apply.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.view.View

internal object BackgroundApplier : (Activity, View, Any) -> Unit {
    override fun invoke(act: Activity, root: View, data: Any) {
        BackgroundContent.apply(act, root, data) } }
