/*
 * Holds two optional callbacks, select-all and batch download, that other code sets and invokes;
 * clear drops both.
 */
package cn.ms.pages.replica.ui.content

/**
 * 「全选/批量下载」钩子注册表。
 */
object DownloadHooks {
    /** 切换全选 */
    @Volatile var selectAll: (() -> Unit)? = null

    /** 执行批量下载 */
    @Volatile var batch: (() -> Unit)? = null

    fun clear() {
        selectAll = null
        batch = null
    }
}
