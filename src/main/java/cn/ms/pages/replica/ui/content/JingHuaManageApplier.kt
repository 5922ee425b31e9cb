/*
 * Stateless function object that passes the activity, root view and data through to
 * JingHuaManageContent.apply.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.view.View

internal object JingHuaManageApplier : (Activity, View, Any) -> Unit {
    override fun invoke(act: Activity, root: View, data: Any) {
        JingHuaManageContent.apply(act, root, data) } }
