/*
 * Singleton (Activity, View, Any) -> Unit that hands every argument to JingHuaContent.apply.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.view.View

internal object JingHuaApplier : (Activity, View, Any) -> Unit {
    override fun invoke(act: Activity, root: View, data: Any) {
        JingHuaContent.apply(act, root, data) } }
