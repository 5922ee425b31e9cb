/*
 * Function value returning WallpaperContent.load's nullable result for the context.
 */
package cn.ms.pages.replica.ui.content

import android.content.Context

internal object WallpaperLoader : (Context) -> Any? {
    override fun invoke(ctx: Context): Any? = WallpaperContent.load(ctx) }
