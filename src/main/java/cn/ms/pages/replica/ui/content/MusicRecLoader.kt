/*
 * Function object yielding MusicRecContent.load's possibly null result for the given context.
 */
package cn.ms.pages.replica.ui.content

import android.content.Context

internal object MusicRecLoader : (Context) -> Any? {
    override fun invoke(ctx: Context): Any? = MusicRecContent.load(ctx) }
