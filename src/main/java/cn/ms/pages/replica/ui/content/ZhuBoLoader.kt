/*
 * Function value returning ZhuBoContent.load's possibly null result, unchanged.
 */
package cn.ms.pages.replica.ui.content

import android.content.Context

internal object ZhuBoLoader : (Context) -> Any? {
    override fun invoke(ctx: Context): Any? = ZhuBoContent.load(ctx) }
