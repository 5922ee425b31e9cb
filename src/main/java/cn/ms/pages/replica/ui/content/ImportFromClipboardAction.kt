/*
 * Reads the first clipboard item as text, passes it to SourceStore.importText, shows a toast with
 * the count, and reloads and reapplies the source list only when at least one source was added.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Toast

import cn.ms.pages.replica.feature.source.SourceStore

/** 菜单「从剪贴板导入」：读剪贴板文本 → 导入进 SourceStore → 有导入时刷新当前视图。 */
class ImportFromClipboardAction(
    private val activity: Activity,
    private val root: View,
) : () -> Unit {
    override fun invoke() {
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A missing clip or item becomes an empty string, which is still passed to importText.
        val text = cm.primaryClip?.getItemAt(0)?.coerceToText(activity)?.toString().orEmpty()
        val added = SourceStore.importText(activity, text)
        Toast.makeText(activity, if (added > 0) "已导入 $added 个书源" else "剪贴板里没有可导入的书源", Toast.LENGTH_SHORT).show()
        if (added > 0) PageContent.applySources(activity, root, PageContent.loadSources(activity))
    }
}
