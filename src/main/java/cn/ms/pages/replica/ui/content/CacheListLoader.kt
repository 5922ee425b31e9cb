/*
 * Exposes CacheListContent.load as a stateless (Context) -> Any? function value.
 */
package cn.ms.pages.replica.ui.content

import android.content.Context

/** 缓存列表页：load 取数据，apply 把数据绑定到页面视图。*/
internal object CacheListLoader : (Context) -> Any? {
    override fun invoke(ctx: Context): Any? = CacheListContent.load(ctx) }
