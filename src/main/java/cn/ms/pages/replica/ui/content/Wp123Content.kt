/*
 * Keeps a local list of account names in a JSON array file under the app's files directory and
 * shows it in a ListView. all reads the file on every call, add and remove rewrite it, and load
 * turns the names into numbered rows. apply wires up an add button and a per-row delete menu. Each
 * change calls refresh, which reads the file again and replaces the adapter.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import cn.ms.pages.replica.R
import cn.ms.pages.replica.ui.adapter.Wp123ZhangHaoAdapter
import cn.ms.pages.replica.ui.adapter.Wp123ZhangHaoItem
import cn.ms.pages.replica.ui.behavior.PageActions
import org.json.JSONArray
import java.io.File

/**
 * 「添加账号」内容页：维护本地的账号名列表（添加、展示、删除），不联网。
 */
object Wp123Content {

    private const val FILE = "wp123_accounts.json"
    private fun file(context: Context): File = File(context.filesDir, FILE)

    /**
     * A missing or blank file gives an empty list, and unparsable JSON or a read error also falls
     * back to empty through getOrDefault. Empty entries are dropped, but duplicates already in the
     * file are kept.
     */
    fun all(context: Context): MutableList<String> = runCatching {
        val f = file(context)
        val text = if (f.isFile) f.readText() else ""
        if (text.isBlank()) mutableListOf() else JSONArray(text).let { arr ->
            (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }.toMutableList()
        }
    }.getOrDefault(mutableListOf())

    /**
     * Any write error is caught and ignored, so add and remove report their result from the
     * in-memory list.
     */
    private fun save(context: Context, names: List<String>) {
        runCatching { file(context).writeText(JSONArray(names).toString()) }
    }

    fun add(context: Context, name: String): Boolean {
        // The name is trimmed before any check, and a blank name is rejected without reading or
        // writing the file.
        val n = name.trim(); if (n.isEmpty()) return false
        val list = all(context)
        // Duplicates are matched ignoring case, so adding Bob when bob is stored returns false.
        if (list.any { it.equals(n, ignoreCase = true) }) return false
        list.add(n); save(context, list); return true
    }

    fun remove(context: Context, name: String): Boolean {
        val list = all(context)
        // This removes every entry equal to name, ignoring case, and rewrites the file only when
        // at least one entry matched.
        val ok = list.removeAll { it.equals(name, ignoreCase = true) }
        if (ok) save(context, list); return ok
    }

    /**
     * Row ids start at 0 while labels start at 1, so [a, b] becomes (0, "1.", a) and (1, "2.", b).
     */
    fun load(context: Context): List<Wp123ZhangHaoItem> =
        all(context).mapIndexed { i, n -> Wp123ZhangHaoItem(i.toLong(), "${i + 1}.", n) }

    fun apply(activity: Activity, root: View, data: Any) {
        @Suppress("UNCHECKED_CAST")
        var items = data as List<Wp123ZhangHaoItem>
        val list = root.findViewById<ListView>(R.id.listId) ?: return

        // 重新读取本地账号并重绑列表；「more」动作弹出删除菜单
        fun refresh() {
            // Reading from disk, rather than editing items, keeps the rows in step with what add
            // and remove saved.
            items = load(activity)
            list.adapter = Wp123ZhangHaoAdapter(activity, items, onItemClick = { item ->
                PageActions.toast(activity, "已绑定账号：${item.title}")
            }, onAction = { item, action ->
                if (action == "more") AlertDialog.Builder(activity)
                    .setTitle(item.title)
                    .setItems(arrayOf("删除这个账号")) { _, _ ->
                        val ok = remove(activity, item.title)
                        PageActions.toast(activity, if (ok) "已删除 ${item.title}" else "删除失败")
                        // refresh runs even when the removal failed, and it rebuilds the adapter
                        // from the file either way.
                        refresh()
                    }.setNegativeButton("取消", null).show()
            })
        }

        // 添加账号：取第一个文字含「添加」的按钮
        val addBtn = run {
            // The walk is depth-first from root in child order, so the first match is the earliest
            // button in layout order whose label contains 添加.
            val found = mutableListOf<View>()
            fun walk(v: View) {
                if (v is Button && v.text?.toString()?.contains("添加") == true) found.add(v)
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(root); found.firstOrNull()
        }
        addBtn?.setOnClickListener {
            PageActions.input(activity, "添加账号", "账号名（本地记录，不联网）") { name ->
                val ok = add(activity, name)
                PageActions.toast(activity, if (ok) "已添加 $name" else "$name 已存在")
                if (ok) refresh()
            }
        }

        refresh()
        // This is checked after refresh, so it reflects the stored accounts, not the data
        // argument.
        if (items.isEmpty()) PageActions.toast(activity, "还没有账号，点「添加账号」加一个")
    }
}
