/*
 * Shows a dialog with a single-line link field. On confirm it downloads the link's body on a plain
 * background thread with OkHttp, imports it into SourceStore, then posts the result back to the UI
 * thread, where the toast and list refresh happen.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import cn.ms.pages.replica.feature.source.SourceStore

import okhttp3.OkHttpClient
import okhttp3.Request

/** 菜单「从订阅链接导入」：弹链接输入框 → 后台下载文本 → 导入进 SourceStore。 */
class ImportFromUrlAction(
    private val activity: Activity,
    private val root: View,
) : () -> Unit {
    override fun invoke() {
        val input = EditText(activity).apply {
            hint = "https://…/sources.json"
            isSingleLine = true
        }
        AlertDialog.Builder(activity)
            .setTitle("从订阅链接导入书源")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("导入") { _, _ ->
                val url = input.text?.toString()?.trim().orEmpty()
                // A blank link stops here without starting any download.
                if (url.isEmpty()) {
                    Toast.makeText(activity, "链接为空", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                Toast.makeText(activity, "正在下载书源…", Toast.LENGTH_SHORT).show()
                // Android does not allow network calls on the main thread, so the blocking OkHttp
                // execute runs on a new thread.
                Thread {
                    // A malformed URL, a network error or a body read failure all collapse to an
                    // empty string, which the next step counts as zero imported.
                    val text = runCatching {
                        OkHttpClient()
                            .newCall(Request.Builder().url(url).header("User-Agent", "Mozilla/5.0").build())
                            .execute().use { it.body?.string().orEmpty() }
                    }.getOrDefault("")
                    // Blank text skips importText entirely.
                    val added = if (text.isBlank()) 0 else SourceStore.importText(activity, text)
                    // Toasts and view updates must run on the UI thread.
                    activity.runOnUiThread {
                        showImportResult(activity, added, root)
                    }
                }.start()
            }
            .show()
    }
    /**
     * With zero added it only shows a toast; otherwise it also reloads the sources from storage
     * and reapplies them to root.
     */
    private fun showImportResult(activity: Activity, added: Int, root: View) {
        Toast.makeText(activity, if (added > 0) "已导入 $added 个书源" else "这个链接里没有可用的书源", Toast.LENGTH_SHORT).show()
        if (added > 0) PageContent.applySources(activity, root, PageContent.loadSources(activity))
    }
}
