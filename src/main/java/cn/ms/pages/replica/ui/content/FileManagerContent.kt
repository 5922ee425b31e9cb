/*
 * Scans a fixed set of storage folders for txt, epub and archive files and shows them as a
 * tickable list with kind tabs, a count header and a path label. load builds an immutable
 * FilePayload, and apply binds it to the views and publishes a PageState holding the live
 * selection and a refresh callback. rename, delete and moveOrCopy read that shared pageState, so
 * apply must have run first or they return silently; createFolder then only falls back to filesDir
 * and a plain toast. Each change clears the selection, rescans, rebinds and replaces pageState.
 * Importing runs on a worker thread and reports back on the main looper.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import cn.ms.pages.replica.R
import cn.ms.pages.replica.feature.RoomBookStore
import cn.ms.pages.replica.feature.importer.ImportManager
import java.io.File
import java.util.Locale
import kotlinx.coroutines.runBlocking

/**
 * 「文件管理」页：类型 Tab（全部/txt/epub/压缩包）+ 路径 + 可勾选列表。
 * 支持新建文件夹、重命名、删除、移动、复制，并可把勾选的 txt/epub/压缩包导入书架。
 */
object FileManagerContent {

    /**
     * Every root is walked as its own root, so a row's where label falls back to that root's name.
     * Only root names, not paths, go into the payload.
     */
    fun load(a: Context): FilePayload {
        val roots = candidateRoots(a)
        val out = ArrayList<FileRow>()
        for (root in roots) walk(root, root, 0, out)
        // Books/import is also walked under Books, so a file found twice is listed once. Rows are
        // sorted by kind string first. "epub" comes before "txt", and the CJK label comes after both
        // because of its higher code points.
        val rows = out.distinctBy { it.key }.sortedWith(compareBy({ it.kind }, { it.title }))
        return FilePayload(rows, roots.map { it.name })
    }

    /**
     * If reading external storage throws, only the app folders remain. The last filter drops roots
     * that are missing or unreadable, and distinct drops paths listed twice.
     */
    private fun candidateRoots(a: Context): List<File> {
        val list = ArrayList<File>()
        try {
            val ext = Environment.getExternalStorageDirectory()
            list.add(File(ext, "Download"))
            list.add(File(ext, "Documents"))
            list.add(File(ext, "Books"))
            list.add(File(ext, "Books/import"))
        } catch (e: Throwable) {}
        list.add(a.getExternalFilesDir(null) ?: File(a.filesDir, "books"))
        list.add(a.filesDir)
        return list.filter { it.isDirectory && it.canRead() }.distinct()
    }

    /**
     * Depth-first walk. The root is depth 0 and a walk at depth 4 returns at once, so files up to
     * three folder levels below a root are found. The out list is shared by all roots, so once 400
     * rows exist, later roots add nothing. Folders starting with a dot are skipped, but such files
     * are not.
     */
    private fun walk(dir: File, root: File, depth: Int, out: MutableList<FileRow>) {
        if (depth > MAX_DEPTH || out.size >= MAX_FILES) return
        val children = try { dir.listFiles() } catch (e: Throwable) { null } ?: return
        for (f in children) {
            if (out.size >= MAX_FILES) return
            if (f.isDirectory) {
                if (!f.name.startsWith(".")) walk(f, root, depth + 1, out)
            } else {
                // Files whose extension kindOf does not know are skipped, not listed.
                val kind = kindOf(f.name) ?: continue
                out.add(FileRow(f, f.name, kind, sizeText(f.length()), f.parentFile?.name ?: root.name))
            }
        }
    }

    /**
     * Locale.ROOT keeps the lowercase match stable in every locale, so "A.EPUB" gives "epub".
     */
    private fun kindOf(name: String): String? {
        val l = name.lowercase(Locale.ROOT)
        return when {
            l.endsWith(".txt") -> "txt"
            l.endsWith(".epub") -> "epub"
            l.endsWith(".zip") || l.endsWith(".rar") || l.endsWith(".7z") -> "压缩包"
            else -> null
        }
    }

    /**
     * Sizes under 1 MB are cut down by integer division, so 1536 bytes shows "1KB"; 5,242,880
     * bytes shows "5.0MB". A zero length gives an empty label.
     */
    private fun sizeText(bytes: Long): String = when {
        bytes <= 0L -> ""
        bytes < 1024L -> "${bytes}B"
        bytes < 1024L * 1024L -> "${bytes / 1024}KB"
        else -> String.format(Locale.US, "%.1fMB", bytes / 1024.0 / 1024.0)
    }

    data class FileRow(val file: File, val title: String, val kind: String, val sizeText: String, val where: String) {
        /**
         * The absolute path is the row identity for de-duplication and for the selection set.
         */
        val key: String get() = file.absolutePath
    }

    data class FilePayload(val rows: List<FileRow>, val roots: List<String>)

    private const val MAX_DEPTH = 3
    private const val MAX_FILES = 400

    /** 当前接管的页面状态。 */
    @Volatile var pageState: PageState? = null

    /**
     * Selection is matched against all rows, not just the current tab, so ticked rows hidden by a
     * tab are still acted on. Keys with no matching row are ignored.
     */
    private fun targets(): List<FileRow> {
        val st = pageState ?: return emptyList()
        return st.payload.rows.filter { it.key in st.selected }
    }

    /**
     * The refresh callback rescans and calls apply, which builds a fresh selection set and a new
     * pageState.
     */
    private fun afterChange(st: PageState, msg: String) {
        st.selected.clear()
        st.refresh()
        Toast.makeText(st.activity, msg, Toast.LENGTH_SHORT).show()
    }

    private fun askName(a: Activity, title: String, hint: String, onOk: (String) -> Unit) {
        // Input is trimmed; an empty result never reaches onOk, so the dialog just closes. Padding
        // values are pixels.
        val input = EditText(a).apply { this.hint = hint; setSingleLine() }
        val box = LinearLayout(a).apply { setPadding(48, 24, 48, 0); addView(input, LinearLayout.LayoutParams(-1, -2)) }
        AlertDialog.Builder(a).setTitle(title).setView(box)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ -> input.text.toString().trim().takeIf { it.isNotEmpty() }?.let(onOk) }
            .show()
    }

    fun createFolder(a: Activity) {
        val st = pageState
        // The new folder goes beside the first row of the sorted list, not a folder chosen by the
        // user.
        val base = st?.payload?.rows?.firstOrNull()?.file?.parentFile
        askName(a, "新建文件夹", "文件夹名") { name ->
            val dir = File(base ?: a.filesDir, name)
            // A folder that already exists also counts as created.
            val ok = dir.mkdirs() || dir.isDirectory
            st?.let { afterChange(it, if (ok) "已新建 ${dir.name}" else "新建失败：权限或重名") }
                ?: Toast.makeText(a, if (ok) "已新建 ${dir.name}" else "新建失败", Toast.LENGTH_SHORT).show()
        }
    }

    fun rename(a: Activity) {
        val st = pageState ?: return
        // Exactly one ticked row is needed; zero or several both show the same hint.
        val one = targets().singleOrNull() ?: run { Toast.makeText(a, "先勾选一个文件再重命名", Toast.LENGTH_SHORT).show(); return }
        askName(a, "重命名", one.title) { name ->
            val dst = File(one.file.parentFile, name)
            // renameTo would replace a file that already has this name.
            val ok = !dst.exists() && runCatching { one.file.renameTo(dst) }.getOrDefault(false)
            afterChange(st, if (ok) "已重命名为 $name" else "重命名失败：$name")
        }
    }

    fun delete(a: Activity) {
        val st = pageState ?: return
        val list = targets()
        if (list.isEmpty()) { Toast.makeText(a, "先勾选要删除的文件", Toast.LENGTH_SHORT).show(); return }
        // The confirm dialog names at most the first five files, while the title gives the full
        // count.
        AlertDialog.Builder(a).setTitle("删除 ${list.size} 个文件？")
            .setMessage(list.take(5).joinToString("\n") { it.title })
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                var n = 0
                // n counts only deletes that returned true; an exception counts as a failure.
                for (row in list) if (runCatching { row.file.delete() }.getOrDefault(false)) n++
                afterChange(st, "已删除 $n 个文件")
            }.show()
    }

    fun moveOrCopy(a: Activity, copy: Boolean) {
        val st = pageState ?: return
        val list = targets()
        if (list.isEmpty()) { Toast.makeText(a, "先勾选文件", Toast.LENGTH_SHORT).show(); return }
        // The target folder is the parent of the first listed row, else filesDir. There is no
        // confirm step.
        val dest = st.payload.rows.firstOrNull()?.file?.parentFile ?: a.filesDir
        var n = 0
        for (row in list) {
            // Only a row whose file is already in the target folder clashes with its own copy
            // there: copyTo then throws and runCatching turns that into a failure.
            val dst = File(dest, row.title)
            val ok = runCatching {
                // A copy or a move counts as a failure when the target exists. A move tries
                // renameTo first, then falls back to a copy followed by deletion of the source.
                if (copy) row.file.copyTo(dst).exists() else !dst.exists() && (row.file.renameTo(dst) || (row.file.copyTo(dst, true).exists() && row.file.delete()))
            }.getOrDefault(false)
            if (ok) n++
        }
        afterChange(st, "${if (copy) "已复制" else "已移动"} $n 个文件 → ${dest.name}")
    }

    /**
     * selected is the same set the adapter and click handlers use, so actions see the ticks live.
     */
    class PageState(
        val activity: Activity,
        val payload: FilePayload,
        val selected: MutableSet<String>,
        val refresh: () -> Unit,
    ) { var importSelected: (() -> Unit)? = null }

    fun apply(a: Activity, root: View, data: Any, tab: String = "全部") {
        // A wrong payload type or a missing list view leaves the previous pageState in place.
        val payload = data as? FilePayload ?: return
        val list = root.findViewById<ListView>(R.id.albumListId) ?: return
        val header = root.findViewById<TextView>(R.id.boSearchTitleId)
        val pathLabel = root.findViewById<TextView>(R.id.wjjTextId)
        var filter = tab
        val selected = LinkedHashSet<String>()
        // After a change the folders are scanned again and the page is bound anew. The lambda reads
        // filter when it runs, so the tab current at that time stays.
        pageState = PageState(a, payload, selected) { apply(a, root, load(a), filter) }

        // Recomputed on each call, so adapter positions always index the list for the current tab.
        fun shown(): List<FileRow> = if (filter == "全部") payload.rows else payload.rows.filter { it.kind == filter }

        list.adapter = object : BaseAdapter() {
            override fun getCount(): Int = shown().size
            override fun getItem(position: Int): Any = shown()[position]
            override fun getItemId(position: Int): Long = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Views are recycled, so every field, including the tick mark, is set again on
                // each bind.
                val v = convertView ?: a.layoutInflater.inflate(R.layout.adapter_wen_jian_guan_li, parent, false)
                val row = shown()[position]
                v.findViewById<TextView>(R.id.titleId)?.text = row.title
                v.findViewById<TextView>(R.id.riQiSc)?.text = row.sizeText
                v.findViewById<TextView>(R.id.weiZhiId)?.text = row.where
                v.findViewById<ImageView>(R.id.tuPianImageId)?.setImageResource(
                    if (row.kind == "压缩包") R.drawable.wen_jian_jia else R.drawable.tu_pian
                )
                val on = selected.contains(row.key)
                v.findViewById<View>(R.id.xuanZhongId)?.visibility = if (on) View.VISIBLE else View.GONE
                return v
            }
        }
        list.setOnItemClickListener { _, _, position, _ ->
            val row = shown()[position]
            // Toggles: remove returns false when the key was not ticked, which then adds it.
            if (!selected.remove(row.key)) selected.add(row.key)
            (list.adapter as? BaseAdapter)?.notifyDataSetChanged()
        }

        // 类型 Tab
        mapOf(R.id.quanBuId to "全部", R.id.txtId to "txt", R.id.epubId to "epub", R.id.yaSuoBaoId to "压缩包")
            .forEach { (id, kind) ->
                root.findViewById<View>(id)?.setOnClickListener { filter = kind; refresh(header, pathLabel, payload, list, filter) }
            }

        // 全选
        root.findViewById<View>(R.id.xuanZeId)?.setOnClickListener {
            val rows = shown()
            // Only the visible rows are ticked or unticked; rows of other tabs keep their state.
            if (rows.all { it.key in selected }) rows.forEach { selected.remove(it.key) } else for (r in rows) selected.add(r.key)
            (list.adapter as? BaseAdapter)?.notifyDataSetChanged()
            // The count covers ticks in every tab, not only the visible ones.
            Toast.makeText(a, if (selected.isEmpty()) "已取消选择" else "已选 ${selected.size} 个", Toast.LENGTH_SHORT).show()
        }

        // 导入（工具栏「导入」按钮）→ 导入选中文件进书架
        val importViews = ArrayList<View>()
        // Every view whose text contains this label gets the import handler, not only one button.
        root.findViewsWithText(importViews, "导入", View.FIND_VIEWS_WITH_TEXT)
        importViews.forEach {
            it.isClickable = true
            it.setOnClickListener { doImport(a, filter, payload, selected, list) }
        }
        // 删除 / 上一层
        root.findViewById<View>(R.id.shanChuId)?.setOnClickListener { delete(a) }
        // Folder navigation is not supported; the button only names the scanned roots.
        root.findViewById<View>(R.id.shangYiCengId)?.setOnClickListener {
            Toast.makeText(a, "已在扫描根目录（${payload.roots.joinToString("、")}）", Toast.LENGTH_SHORT).show()
        }
        // 供外部触发导入选中文件
        pageState?.importSelected = { doImport(a, filter, payload, selected, list) }

        refresh(header, pathLabel, payload, list, filter)
    }

    private fun refresh(header: TextView?, pathLabel: TextView?, payload: FilePayload, list: ListView, filter: String) {
        // Counts the same rows shown() gives for this tab.
        val n = if (filter == "全部") payload.rows.size else payload.rows.count { it.kind == filter }
        header?.text = "文件：$n"
        pathLabel?.text = when {
            payload.roots.isEmpty() -> "/"
            payload.roots.size == 1 -> payload.roots.first()
            else -> "已扫描 ${payload.roots.size} 个目录"
        }
        (list.adapter as? BaseAdapter)?.notifyDataSetChanged()
    }

    /** 把当前分组内勾选的文件导入书库。 */
    private fun doImport(a: Activity, filter: String, payload: FilePayload, selected: MutableSet<String>, list: ListView) {
        // Unlike delete and move, only ticked rows in the current tab are imported.
        val shown = if (filter == "全部") payload.rows else payload.rows.filter { it.kind == filter }
        val targets = shown.filter { it.key in selected }
        if (targets.isEmpty()) {
            Toast.makeText(a, "先勾选要导入的文件", Toast.LENGTH_SHORT).show(); return
        }
        Toast.makeText(a, "开始导入 ${targets.size} 个文件…", Toast.LENGTH_SHORT).show()
        val appContext = a.applicationContext
        val handler = Handler(Looper.getMainLooper())
        // A new store and importer are made per run. runBlocking keeps the imports one by one on
        // this worker thread, off the main thread.
        Thread {
            val store = RoomBookStore.create(appContext)
            val importer = ImportManager(appContext, store)
            val done = mutableListOf<String>(); val dup = mutableListOf<String>(); val fail = mutableListOf<String>()
            for (row in targets) {
                // An exception is logged and turns into null, which is reported as a parse
                // failure.
                val r = runCatching { runBlocking { importer.importFile(row.file) } }
                    .onFailure { Log.e("FileMgr", "导入异常 ${row.key}", it) }
                val res = r.getOrNull()
                when (res) {
                    is ImportManager.ImportResult.Success -> done.add("${res.title}（${res.chapterCount} 章）")
                    is ImportManager.ImportResult.Duplicate -> dup.add(res.title)
                    is ImportManager.ImportResult.Unsupported -> fail.add(row.title)
                    is ImportManager.ImportResult.Failed -> fail.add("${row.title}：${res.message}")
                    null -> fail.add("${row.title}：解析异常")
                }
            }
            // UI work is posted back to the main looper. Example: two successes and one duplicate
            // give "导入成功 2 本：…；已存在 1 本".
            handler.post {
                val sb = StringBuilder()
                if (done.isNotEmpty()) sb.append("导入成功 ${done.size} 本：").append(done.joinToString("、"))
                if (dup.isNotEmpty()) { if (sb.isNotEmpty()) sb.append("；"); sb.append("已存在 ${dup.size} 本") }
                if (fail.isNotEmpty()) { if (sb.isNotEmpty()) sb.append("；"); sb.append("失败 ${fail.size} 个：").append(fail.joinToString("、")) }
                Toast.makeText(a, sb.toString().ifEmpty { "没有可导入的文件" }, Toast.LENGTH_LONG).show()
                // Clears the set captured when the import started, then redraws that list.
                selected.clear()
                (list.adapter as? BaseAdapter)?.notifyDataSetChanged()
            }
        }.start()
    }
}
