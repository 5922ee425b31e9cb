/*
 * Passes the activity, root view and non-null data straight through to WallpaperContent.apply.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.view.View

internal object WallpaperApplier : (Activity, View, Any) -> Unit {
    override fun invoke(act: Activity, root: View, data: Any) { WallpaperContent.apply(act, root, data) } }
