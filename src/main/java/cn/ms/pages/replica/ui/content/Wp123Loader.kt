/*
 * Stateless wrapper exposing Wp123Content.load as a (Context) -> Any? value.
 */
package cn.ms.pages.replica.ui.content

import android.content.Context

internal object Wp123Loader : (Context) -> Any? {
    override fun invoke(ctx: Context): Any? = Wp123Content.load(ctx) }
