/*
 * Renders the saved purification words as one numbered text block and lets a long press pick one
 * to delete through a dialog. Each render re-reads WordStore, rebinds the long-click listener and
 * scrolls the optional outer container back to the top. A deletion calls render again, so the
 * shown text follows the store rather than the list passed into apply.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.TextView

import cn.ms.pages.replica.R
import cn.ms.pages.replica.ui.behavior.PageActions

/**
 * 【内容层 / 精华】净化词列表：
 *  - 把已保存的净化词渲染成一页文本展示；
 *  - 长按文本时弹窗选择要删除的词（删除后刷新）。
 */
object JingHuaContent {

    /** 数据接口：拿到已保存的净化词 */
    fun load(context: Context): List<String> = WordStore.all(context)

    /**
     * 绑定：渲染净化词列表到 neiRongId；绑定长按删除。
     */
    fun apply(activity: Activity, root: View, data: Any) {
        // A data value that is not a List throws here; its copy is replaced by the fresh read on
        // the first render.
        @Suppress("UNCHECKED_CAST")
        var words: List<String> = (data as List<String>).toMutableList()
        // 文本容器 neiRongId；外层滚动容器 huaDongId（可能没有）
        val box = root.findViewById<TextView>(R.id.neiRongId) ?: return
        val scroll = root.findViewById<View>(R.id.huaDongId)

        /** 渲染词列表，并绑定长按删除事件。 */
        fun render() {
            words = WordStore.all(activity)

            box.text =
                if (words.isEmpty()) {
                    "还没有净化词。\n点上面「词语管理」添加，正文里出现这些词会被替换成 *"
                } else {
                    buildString {
                        appendLine("当前净化词 ${words.size} 个（长按任意一个删除）")
                        appendLine()
                        words.forEachIndexed { i, w -> appendLine("${i + 1}. $w") }
                    }
                }

            box.setOnLongClickListener {
                // With no words the press is still consumed, but no dialog opens.
                if (words.isEmpty()) return@setOnLongClickListener true
                // The array is the list as it stands at press time, so the dialog index always
                // matches the word shown.
                val items = words.toTypedArray()
                AlertDialog.Builder(activity)
                    .setTitle("删除哪个词")
                    .setItems(items) { _, idx ->
                        val w = items[idx]
                        val ok = WordStore.remove(activity, w)
                        PageActions.toast(
                            activity,
                            if (ok) "已删除「$w」" else "删除失败：$w"
                        )
                        // 删除后重新渲染这一页文本
                        render()
                    }
                    .setNegativeButton("取消", null)
                    .show()
                // Returning true consumes the long press, so no ordinary click follows it.
                true
            }

            // 滚回顶部（首次进入/刷新都回到开头）
            scroll?.scrollTo(0, 0)
        }

        render()
    }
}
