/*
 * Function value wrapping KeFuContent.load; the nullable result passes through unchanged.
 */
package cn.ms.pages.replica.ui.content

import android.content.Context

internal object KeFuLoader : (Context) -> Any? {
    override fun invoke(ctx: Context): Any? = KeFuContent.load(ctx) }
