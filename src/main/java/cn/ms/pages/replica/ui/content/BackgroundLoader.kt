/*
 * Stateless function value returning whatever BackgroundContent.load yields, possibly null.
 */
package cn.ms.pages.replica.ui.content

import android.content.Context

internal object BackgroundLoader : (Context) -> Any? {
    override fun invoke(ctx: Context): Any? = BackgroundContent.load(ctx) }
