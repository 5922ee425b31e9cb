/*
 * Singleton function object passing the activity, root view and loaded data straight to
 * CacheListContent.apply.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.view.View

internal object CacheListApplier : (Activity, View, Any) -> Unit {
    override fun invoke(act: Activity, root: View, data: Any) {
        CacheListContent.apply(act, root, data) } }
