/*
 * Shows a four-entry source menu. The first two entries call the injected clipboard and link
 * import actions. The third reseeds the built-in demo sources and refreshes the list. The last
 * copies the exported text of all sources to the clipboard.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import cn.ms.pages.replica.feature.source.SourceStore

/**
 * 书源菜单：从剪贴板导入、从订阅链接导入、恢复内置演示书源、导出全部到剪贴板。
 */
class ImportMenuAction(
    private val activity: Activity,
    private val importFromClipboard: () -> Unit,
    private val importFromUrl: () -> Unit,
    private val root: View,
) : () -> Unit {

    override fun invoke() {
        val items = arrayOf<CharSequence>(
            "从剪贴板导入", "从订阅链接导入", "恢复内置演示书源", "导出全部到剪贴板"
        )
        AlertDialog.Builder(activity)
            .setTitle("书源")
            .setItems(items) { _, w ->
                when (w) {
                    0 -> importFromClipboard()
                    1 -> importFromUrl()
                    2 -> {
                        // Seeding alone does not update the screen, so the list is reloaded and
                        // reapplied afterwards.
                        SourceStore.seedDemo(activity)
                        Toast.makeText(activity, "已恢复内置演示书源", Toast.LENGTH_SHORT).show()
                        PageContent.applySources(activity, root, PageContent.loadSources(activity))
                    }
                    else -> {
                        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(
                            ClipData.newPlainText(
                                "书源", SourceStore.exportText(activity)
                            )
                        )
                        // The count comes from a separate SourceStore.all read, not from the
                        // exported text.
                        Toast.makeText(
                            activity,
                            "已复制 ${SourceStore.all(activity).size} 个书源",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            .show()
    }
}
