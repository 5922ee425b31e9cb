/*
 * Stateless wrapper returning SettingsContent.load(ctx), which may be null.
 */
package cn.ms.pages.replica.ui.content

import android.content.Context

internal object SettingsLoader : (Context) -> Any? {
    override fun invoke(ctx: Context): Any? = SettingsContent.load(ctx) }
