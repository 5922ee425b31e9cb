/*
 * Delegates to KeFuContent.apply with the same activity, root view and non-null data.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.view.View

internal object KeFuApplier : (Activity, View, Any) -> Unit {
    override fun invoke(act: Activity, root: View, data: Any) { KeFuContent.apply(act, root, data) } }
