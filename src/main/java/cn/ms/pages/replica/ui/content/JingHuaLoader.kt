/*
 * Stateless wrapper returning JingHuaContent.load(ctx) as a nullable Any.
 */
package cn.ms.pages.replica.ui.content

import android.content.Context

/** 精华页的加载/绑定对。*/
internal object JingHuaLoader : (Context) -> Any? {
    override fun invoke(ctx: Context): Any? = JingHuaContent.load(ctx) }
