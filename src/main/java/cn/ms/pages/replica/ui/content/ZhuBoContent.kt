/*
 * Shows a searchable list of streamer names: a fixed built-in set followed by extra names read
 * from a local JSON file. load builds the items. apply keeps those items' texts and wires the
 * search button and the editor action key. render filters the names and sets a new adapter on each
 * search.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ListView
import cn.ms.pages.replica.R
import cn.ms.pages.replica.ui.adapter.SimpleTextAdapter
import cn.ms.pages.replica.ui.adapter.TextItem
import cn.ms.pages.replica.ui.behavior.PageActions
import org.json.JSONArray
import java.io.File

/**
 * 主播列表内容页：内置参考名加上本地额外记录，可按关键字过滤。
 */
object ZhuBoContent {

    private const val FILE = "zhu_bo_extra.json"

    /** 内置参考主播名。 */
    private fun builtin(context: Context): List<String> =
        listOf("阿箬", "沈砚", "老周", "云不归", "林晚", "程一刀")

    /**
     * A missing file gives an empty list. An empty or malformed file throws inside runCatching,
     * which also yields an empty list. Empty entries are dropped.
     */
    private fun extra(context: Context): MutableList<String> = runCatching {
        val f = File(context.filesDir, FILE); if (!f.isFile) mutableListOf()
        else JSONArray(f.readText()).let { arr -> (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }.toMutableList() }
    }.getOrDefault(mutableListOf())

    /**
     * Built-in names always come first, so extra names get ids from 6 upward.
     */
    fun load(context: Context): List<TextItem> =
        (builtin(context) + extra(context)).mapIndexed { i, n -> TextItem(i.toLong(), n) }

    /** 渲染主播列表并绑定：点搜索或在输入框(id.editTextId)按回车时按关键字过滤；点击条目给出提示。 */
    fun apply(activity: Activity, root: View, data: Any) {
        @Suppress("UNCHECKED_CAST")
        val all = (data as List<TextItem>).map { it.text }
        val list = root.findViewById<ListView>(R.id.searchItemListId) ?: return
        val edit = root.findViewById<EditText>(R.id.editTextId)
        // With no edit box the keyword is empty, so a search click shows the full list.
        root.findViewById<View?>(R.id.souSuoId)?.setOnClickListener { render(all, list, activity, edit?.text?.toString().orEmpty()) }
        edit?.setOnEditorActionListener { _, _, _ ->
            render(all, list, activity, edit.text?.toString().orEmpty())
            // Returning true consumes every editor action, not only Enter.
            true
        }
        render(all, list, activity, "")
    }

    private fun render(all: List<String>, list: ListView, activity: Activity, keyword: String) {
        // A blank keyword shows everything. Otherwise the filter is a case-insensitive substring
        // match, so 周 against the built-ins leaves only 老周.
        val shown = if (keyword.isBlank()) all else all.filter { it.contains(keyword, ignoreCase = true) }
        list.adapter = SimpleTextAdapter(activity, shown.mapIndexed { i, n -> TextItem(i.toLong(), n) }, R.layout.adapter_search_name)
        // The listener captures shown, so a tapped position maps into the filtered list, while the
        // toast's count is the size of the whole list.
        list.setOnItemClickListener { _, _, position, _ ->
            val name = shown.getOrNull(position) ?: return@setOnItemClickListener
            PageActions.toast(activity, "主播：$name（共 ${all.size} 位）")
        }
    }
}
