/*
 * Wraps ScanActions.lastResult as a (Context) -> Any? value; its result passes through untouched.
 */
package cn.ms.pages.replica.ui.content

import android.content.Context
import cn.ms.pages.replica.ui.behavior.ScanActions

/** 扫描结果页的加载器：读取最近一次的扫描结果。*/
internal object ScanResultLoader : (Context) -> Any? {
    override fun invoke(c: Context): Any? = ScanActions.lastResult(c) }
