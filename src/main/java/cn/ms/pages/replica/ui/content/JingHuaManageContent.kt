/*
 * Shows the stored word list in a ListView, lets the user delete a word from its row or add one
 * through an input dialog, and keeps the list and the header count in step with WordStore. load
 * turns the store's words into items; apply binds them, wires the add button, and defines a local
 * refresh that rereads the store and rebuilds the adapter after each change.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import cn.ms.pages.replica.R
import cn.ms.pages.replica.ui.adapter.JingHuaAdapter
import cn.ms.pages.replica.ui.adapter.JingHuaItem
import cn.ms.pages.replica.ui.behavior.PageActions

/**
 * 「净化管理」页：一份本地「净化词」列表。
 *
 * 用一条 ListView 展示词语，提供删除，并把「添加」按钮接上。
 */
object JingHuaManageContent {

    /** 初始状态 = 列表里现有的词，每条配预览 */
    fun load(context: Context): List<JingHuaItem> {
        // Ids are list positions, so after a delete the remaining words get new ids on the next
        // load.
        return WordStore.all(context).mapIndexed { i, w ->
            JingHuaItem(i.toLong(), w, "替换为 *", "")
        }
    }

    /** 词列表放进「列表」ListView + 给「添加」绑定入口 */
    fun apply(activity: Activity, root: View, data: Any) {
        @Suppress("UNCHECKED_CAST")
        var items = data as List<JingHuaItem>
        // Without the list view apply returns at once, so the add button is not bound either.
        val list = root.findViewById<ListView>(R.id.listId) ?: return

        /** 重新读取词语并刷新列表和标题 */
        fun refresh() {
            // Rereading the store, not editing items in place, keeps the shown list matching
            // WordStore after any add or delete.
            items = load(activity)
            list.adapter = JingHuaAdapter(
                activity,
                items,
                { item ->
                    PageActions.toast(activity, "「${item.title}」会在正文里被替换成 *")
                },
                { item, action ->
                    when (action) {
                        "delete" -> {
                            val ok = WordStore.remove(activity, item.title)
                            PageActions.toast(activity, if (ok) "已删除「${item.title}」" else "删除失败")
                            // The list reloads even when removal fails.
                            refresh()
                        }
                    }
                }
            )
            val tv = root.findViewById<TextView>(R.id.boSearchTitleId)
            // For example, three stored words give the header "词语管理 · 3 个".
            tv?.text = "词语管理 · ${items.size} 个"
        }

        findButtonByText(root, "添加")?.setOnClickListener {
            add(activity, ::refresh)
        }

        // The first refresh replaces the passed data with a fresh load, so the empty check sees
        // the store's current contents.
        refresh()
        if (items.isEmpty()) {
            PageActions.toast(activity, "还没有净化词，点「添加」输入一个")
        }
    }

    /** 点「添加」输入一个词追加 */
    private fun add(
        activity: Activity,
        refresh: () -> Unit
    ) {
        PageActions.input(activity, "添加净化词", "要屏蔽或替换的词") { word ->
            val ok = WordStore.add(activity, word)
            PageActions.toast(activity, if (ok) "已添加「$word」" else "「$word」已存在")
            // A false result is reported as an existing word and the list is not reloaded.
            if (ok) refresh()
        }
    }

    /** 按按钮上去掉首尾空白后的文字精确找按钮 */
    private fun findButtonByText(root: View, label: String): View? {
        val found = ArrayList<View>()
        fun walk(v: View) {
            // The walk is depth-first, parent before children, so the first matching button in
            // that order wins.
            if (v is Button && v.text?.toString()?.trim() == label) found.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return found.firstOrNull()
    }
}
