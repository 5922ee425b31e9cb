/*
 * Function object whose result is FileManagerContent.load's nullable value, unchanged.
 */
package cn.ms.pages.replica.ui.content

import android.content.Context

internal object FileManagerLoader : (Context) -> Any? {
    override fun invoke(ctx: Context): Any? = FileManagerContent.load(ctx) }
