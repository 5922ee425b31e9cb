/*
 * Lists audio files one directory level below the app's files/downloads folder and lets the user
 * delete them singly or in a multi-select batch. scan walks the album folders and pairs each audio
 * file with an "album/filename" key. load turns those pairs into rows whose id is the scan
 * position. apply keeps the current rows and the edit mode in local state shared by its nested
 * functions and listeners. Every refresh rescans the disk and rebuilds the adapter, and deletions
 * find files again by the "album/filename" key, not by row id.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ListView
import android.widget.TextView
import cn.ms.pages.replica.R
import cn.ms.pages.replica.ui.adapter.XiaZaiLeiBiaoAdapter
import cn.ms.pages.replica.ui.adapter.XiaZaiLeiBiaoItem
import cn.ms.pages.replica.ui.behavior.PageActions
import java.io.File

/**
 * 缓存列表：扫描 [Context.getFilesDir]/downloads 下各专辑目录中的音频文件并展示，
 * 支持单个删除与多选批量删除（直接删除磁盘文件）。
 */
object CacheListContent {

    /**
     * Matching ignores case because scan lowercases each extension before the lookup.
     */
    private val AUDIO = setOf("mp3", "m4a", "aac", "wav", "ogg", "flac", "opus")

    /** 下载根目录。 */
    fun root(context: Context): File = File(context.filesDir, "downloads")

    /** 扫描根目录下各专辑目录中的音频文件，按“专辑/文件名”返回。 */
    fun scan(context: Context): List<Pair<File, String>> {
        val dir = root(context)
        // A missing root gives an empty list, and a null listFiles result is treated as empty too.
        if (!dir.isDirectory) return emptyList()
        val out = mutableListOf<Pair<File, String>>()
        // Loose files in the root are skipped and deeper folders are not visited. Sorting albums
        // and then files keeps row ids stable while the disk is unchanged.
        dir.listFiles()?.sortedBy { it.name }?.forEach { sub ->
            if (!sub.isDirectory) return@forEach
            sub.listFiles()
                ?.filter { f -> f.isFile && f.extension.lowercase() in AUDIO }
                ?.sortedBy { it.name }
                ?.forEach { f -> out += f to "${sub.name}/${f.name}" }
        }
        return out
    }

    /** 扫描结果映射为列表行。 */
    fun load(context: Context): List<XiaZaiLeiBiaoItem> =
        scan(context).mapIndexed { i, (f, title) ->
            XiaZaiLeiBiaoItem(id = i.toLong(), title = title, size = PageActions.bytesText(f.length()))
        }

    private fun totalText(activity: Activity): String {
        // Rescans the disk rather than summing rows, so the total reflects the files as they are
        // now.
        val total = scan(activity).sumOf { it.first.length() }
        return PageActions.bytesText(total)
    }

    fun apply(activity: Activity, root: View, data: Any) {
        var items = @Suppress("UNCHECKED_CAST") (data as List<XiaZaiLeiBiaoItem>)
        // Without the list view nothing is wired up, while the other views are optional.
        val listView = root.findViewById<ListView?>(R.id.listId) ?: return
        val searchTitle = root.findViewById<TextView?>(R.id.boSearchTitleId)
        val quanQuBtn = root.findViewById<View?>(R.id.quanOrQuId)
        val piliangShanChuBtn = root.findViewById<View?>(R.id.piLiangId)
        val edit = root.findViewById<View?>(R.id.piLiangShanChuId)
        var editMode = false

        /** [force == null] 时保留各行勾选；否则全选/全不选。 */
        fun refresh(force: Boolean? = null) {
            val fresh = load(activity)
            items = if (force == null) {
                // Checks are carried over by title because ids are scan positions that shift after
                // a deletion: if row 0 is deleted, the old row 1 becomes id 0 but stays checked.
                val checked = items.filter { it.checked }.map { it.title }.toSet()
                fresh.map { it.copy(checked = it.title in checked) }
            } else {
                fresh.map { it.copy(checked = force) }
            }
            listView.adapter = XiaZaiLeiBiaoAdapter(
                activity, items,
                onItemClick = { target ->
                    items = items.map { if (it.id == target.id) it.copy(checked = !it.checked) else it }
                    (listView.adapter as? XiaZaiLeiBiaoAdapter)?.submit(items)
                },
                onAction = { target, action ->
                    if (action == "delete") {
                        // If the file has already gone from the disk, f is null and the failure
                        // toast is shown.
                        val f = scan(activity).firstOrNull { it.second == target.title }?.first
                        val ok = f != null && f.delete()
                        PageActions.toast(activity, if (ok) "已删除 ${target.title}" else "删除失败：${target.title}")
                        refresh()
                    }
                }
            )
            searchTitle?.text = "缓存列表 · ${items.size} 个文件 · ${totalText(activity)}"
        }

        fun deleteChecked() {
            val names = items.filter { it.checked }.map { it.title }.toSet()
            if (names.isEmpty()) {
                PageActions.toast(activity, "先勾选要删除的文件")
                return
            }
            var n = 0
            // n counts only files that were actually deleted, so 3 checked with one failed delete
            // reports 2.
            scan(activity).forEach { (f, rel) -> if (rel in names && f.delete()) n++ }
            PageActions.toast(activity, "已删除 $n 个文件")
            refresh()
        }

        fun setEditMode(enabled: Boolean) {
            editMode = enabled
            quanQuBtn?.visibility = if (enabled) View.VISIBLE else View.GONE
            piliangShanChuBtn?.visibility = if (enabled) View.VISIBLE else View.GONE
            (edit as? TextView)?.text = if (enabled) "完成" else "批量删除"
            // Leaving multi-select clears every check.
            if (!enabled) refresh(force = false)
        }

        edit?.setOnClickListener {
            setEditMode(!editMode)
            PageActions.toast(activity, if (editMode) "多选模式：勾选后点删除" else "已退出多选")
        }
        quanQuBtn?.setOnClickListener {
            // Selects all if any row is unchecked, otherwise clears all; with no rows it clears.
            val toChecked = items.any { !it.checked }
            refresh(force = toChecked)
            PageActions.toast(activity, if (toChecked) "已全选" else "已取消全选")
        }
        piliangShanChuBtn?.setOnClickListener {
            deleteChecked()
            // This runs a second refresh that clears all checks.
            setEditMode(false)
        }

        refresh()
        // items holds the freshly scanned rows here, so the hint appears only when the disk has no
        // audio files.
        if (items.isEmpty()) {
            PageActions.toast(activity, "还没有下载文件：去专辑页点下载")
        }
    }
}
