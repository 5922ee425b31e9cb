/*
 * Returns JingHuaManageContent.load's result, which may be null, as a function value.
 */
package cn.ms.pages.replica.ui.content

import android.content.Context

internal object JingHuaManageLoader : (Context) -> Any? {
    override fun invoke(ctx: Context): Any? = JingHuaManageContent.load(ctx) }
