/*
 * Shared handlers for page buttons, run on the main thread because they touch views, dialogs and
 * toasts. Some handlers walk the activity's content view tree: they save visible text boxes into
 * preferences, copy the longest visible text, scroll to the top or flip every checkbox. Preference
 * toggles and steppers return prompt strings for the caller to show, while cache and offline-music
 * helpers work directly on app directories. Dialog builders cover the sleep timer, playback
 * progress, file rename and move, update check, self-check, logout and reset. The object keeps no
 * mutable state: everything persistent goes through Prefs, named SharedPreferences, files,
 * ServiceLocator repositories, SleepTimer and PageArgs.
 */
package cn.ms.pages.replica.ui.behavior

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import cn.ms.pages.replica.data.ServiceLocator
import cn.ms.pages.replica.feature.importer.BackupManager
import cn.ms.pages.replica.feature.playback.SleepTimer
import cn.ms.pages.replica.feature.reader.ReaderSettings
import cn.ms.pages.replica.feature.reader.ReaderSettingsStore
import cn.ms.pages.replica.ui.content.PageArgs
import cn.ms.pages.replica.ui.settings.Prefs

import java.io.File

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * 各页按钮共用的动作。
 *
 * saveEdits() 会把页面上所有可见的输入框按 XML id 名落盘，
 * 点「保存 / 确定」就真的存了。
 */
object PageActions {

    /**
     * Joins lines in the multi-line dialog messages built by checkUpdate and selfCheck.
     */
    private val NL: String = System.lineSeparator()

    /** 先关掉最上层的弹窗；没有弹窗就关闭页面。 */
    fun dismissOrFinish(a: Activity) {
        // A true result means a dialog was closed, so the page stays open; the isFinishing check
        // keeps finish from being requested twice.
        if (Dialogs.dismissTop()) return
        if (!a.isFinishing) a.finish()
    }

    /** 底部「确定」：把可编辑项落盘后关闭。 */
    fun confirm(a: Activity, label: String = "已保存") {
        // The toast appears only when at least one box was written, so a page with no id-named
        // inputs closes silently.
        val n = saveEdits(a)
        if (n > 0) toast(a, label)
        dismissOrFinish(a)
    }

    /** 扫描当前页所有可见的 EditText，按 XML 的 id 名落盘成字符串。返回保存条数。 */
    fun saveEdits(a: Activity): Int {
        // android.R.id.content is the frame that holds the layout set with setContentView; without
        // it nothing is saved and 0 is returned.
        val root = a.findViewById<ViewGroup>(android.R.id.content) ?: return 0
        val boxes = mutableListOf<EditText>()
        collect(root, EditText::class.java, boxes)
        var n = 0
        for (e in boxes) {
            // Only the box's own visibility is checked, so a VISIBLE box inside a GONE parent is
            // still saved.
            if (e.visibility != View.VISIBLE) continue
            // 只认识 XML id 的输入框；没 id 的跳过。
            val name = entryName(a, e.id) ?: continue
            // Each box gets its own apply; null text is stored as an empty string, and boxes
            // sharing an id name write the same key, the last in tree order winning.
            Prefs.init(a).edit().putString(Prefs.keyOf(name), e.text?.toString() ?: "").apply()
            n++
        }
        return n
    }

    /** 复制页面主体文字：可见且超过 8 个字的文字里最长的一段。 */
    fun copyText(a: Activity) {
        val root = a.findViewById<ViewGroup>(android.R.id.content) ?: return
        val all = mutableListOf<TextView>()
        // EditText and Button subclass TextView, so their text competes here too.
        collect(root, TextView::class.java, all)
        // Only texts of 9 or more characters count; maxByOrNull keeps the first of equally long
        // texts in depth-first order.
        val body = all.filter { it.visibility == View.VISIBLE && it.text.length > 8 }
            .maxByOrNull { it.text.length }
        if (body == null) { toast(a, "没有可复制的内容"); return }
        val cm = a.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        cm?.setPrimaryClip(ClipData.newPlainText("正文", body.text))
        toast(a, "已复制 ${body.text.length} 字")
    }

    /** 返回当前页可滚动容器的顶端。ScrollView / AbsListView 都能处理。 */
    fun scrollTop(a: Activity) {
        val root = a.findViewById<ViewGroup>(android.R.id.content) ?: return
        val scrolls = mutableListOf<ScrollView>()
        collect(root, ScrollView::class.java, scrolls)
        // A ScrollView takes priority and only the first one found is scrolled; collect does not
        // descend into it, so lists inside it are never considered.
        scrolls.firstOrNull()?.let { it.smoothScrollTo(0, 0); return }
        val lists = mutableListOf<AbsListView>()
        collect(root, AbsListView::class.java, lists)
        // setSelection jumps straight to the first row without animating.
        lists.firstOrNull()?.setSelection(0)
    }

    /** 重新加载：重建当前 Activity。 */
    fun refresh(a: Activity) {
        val name = a.javaClass.simpleName
        if (name.contains("KanShu")) {
            // recreate destroys this instance and runs onCreate on a new one, so the layout is
            // inflated again.
            a.recreate()
        } else {
            a.recreate()
        }
    }

    /** 「全选 / 全不选」：有任一没勾就全部勾上，否则全部取消。 */
    fun toggleAllChecks(a: Activity): String {
        val root = a.findViewById<ViewGroup>(android.R.id.content) ?: return ""
        val boxes = mutableListOf<CompoundButton>()
        collect(root, CompoundButton::class.java, boxes)
        // An empty string tells the caller there was nothing to toggle.
        if (boxes.isEmpty()) return ""
        // Example: three boxes with two checked gives to = true, all three become checked and the
        // result is "已全选 3 项".
        val to = boxes.any { !it.isChecked }
        boxes.forEach { it.isChecked = to }
        return if (to) "已全选 ${boxes.size} 项" else "已取消全选"
    }

    // ---------- 设置项（布尔 / 步进）统一走这里 ----------

    /** 开关一次，返回提示语。 */
    fun togglePref(a: Activity, key: String, label: String, def: Boolean = false): String {
        // An unset key reads as def, so with def false the first tap turns the option on.
        val v = !Prefs.getBool(a, key, def)
        Prefs.setBool(a, key, v)
        return "$label：${if (v) "已开启" else "已关闭"}"
    }

    /** 数字在 [min,max] 内加 delta。 */
    fun stepInt(a: Activity, key: String, label: String, delta: Int,
                min: Int = 0, max: Int = 10, def: Int = 3, unit: String = ""): String {
        // Example: stored 9, delta 3, max 10 gives 12, coerced to 10; an unset key starts from def
        // 3. coerceIn throws when min is greater than max.
        val v = (Prefs.getInt(a, key, def) + delta).coerceIn(min, max)
        Prefs.setInt(a, key, v)
        return "$label：$v$unit"
    }

    /** 翻转当前朝向并把偏好写进设置，返回提示语。 */
    fun toggleOrientation(a: Activity): String {
        // The check uses the configuration actually shown, not requestedOrientation; any
        // non-landscape value counts as portrait and flips to landscape.
        val landscape = a.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val to = if (landscape) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // Changing the requested orientation can trigger a configuration change that recreates the
        // activity.
        a.requestedOrientation = to
        Prefs.setInt(a, "pingMuFangXiang", if (landscape) 0 else 1)
        return if (landscape) "已切换为竖屏" else "已切换为横屏"
    }

    // ---------- 缓存 ----------

    /** 指定子目录（null = 整个缓存目录）占用字节数。递归统计。 */
    fun cacheBytes(a: Activity, sub: String?): Long {
        // sub is resolved relative to cacheDir, so a missing subdirectory measures 0.
        val dir = if (sub == null) a.cacheDir else File(a.cacheDir, sub)
        return sizeOf(dir)
    }

    /** 删指定子目录，再用删除前的字节数提示用户。 */
    fun clearCache(a: Activity, sub: String?, label: String) {
        val dir = if (sub == null) a.cacheDir else File(a.cacheDir, sub)
        // The size is measured before deleting, and freed reuses it rather than measuring again
        // afterward.
        val before = sizeOf(dir)
        val ok = runCatching {
            if (sub == null) {
                // 不删目录本身，只删它下面的东西。
                dir.listFiles()?.forEach { it.deleteTree() }
            } else {
                dir.deleteTree()
            }
            // Recreates the removed subdirectory so later writers find it; for the whole cache the
            // directory was never removed.
            dir.mkdirs()
        }.isSuccess
        val freed = if (ok) before else 0L
        // Example: 1536 bytes before gives "已清理… 1.5 KB", while 0 gives the already-empty message.
        val msg = if (freed <= 0L) "$label 本来就是空的" else "已清理$label ${bytesText(freed)}"
        toast(a, msg)
    }

    /**
     * Sizes are summed by recursion; a directory whose listing returns null adds 0.
     */
    private fun sizeOf(f: File): Long {
        if (!f.exists()) return 0L
        if (f.isFile) return f.length()
        var s = 0L
        f.listFiles()?.forEach { s += sizeOf(it) }
        return s
    }

    /**
     * Children go first because File.delete fails on a directory that still has entries.
     */
    private fun File.deleteTree() {
        if (isDirectory) listFiles()?.forEach { it.deleteTree() }
        runCatching { delete() }
    }

    /** 1024 进制。 */
    fun bytesText(bytes: Long): String = when {
        // Example: 1048576 gives "1.0 MB" and 1023 gives "1023 B"; format uses the default
        // locale's decimal separator.
        bytes >= 1024 * 1024 -> "%.1f MB".format(bytes / 1024.0 / 1024)
        bytes >= 1024 -> "%.1f KB".format(bytes / 1024.0)
        else -> "$bytes B"
    }

    // ---------- 离线音乐 ----------

    /** 外部私有 music/ 与内部 music/，去重。 */
    private fun musicDirsOf(a: Activity): List<File> = listOfNotNull(
        a.getExternalFilesDir("music"),
        File(a.filesDir, "music")
    ).distinct()

    /**
     * Checked against the lowercased extension, so "SONG.MP3" matches and files with no extension
     * never do.
     */
    private val AUDIO_EXT = setOf("mp3", "m4a", "aac", "wav", "ogg", "flac")

    /**
     * Both entry points read the same key, so Activity and plain Context callers always agree.
     */
    fun sortMode(a: Activity): Int = sortModeInt(a)

    /** 任意 Context 都能读的排序模式。 */
    fun sortModeInt(a: Context): Int = Prefs.getInt(a, "listSortMode", 0)   // 0 时间 1 名称 2 大小

    /** 循环切到下一档排序并保存。 */
    fun cycleSort(a: Activity) {
        // Example: mode 2 gives (2 + 1) % 3 = 0, shown as "按时间".
        val next = (sortMode(a) + 1) % 3
        Prefs.setInt(a, "listSortMode", next)
        toast(a, "排序：" + listOf("按时间", "按名称", "按大小")[next])
    }

    /**
     * Coercion keeps stored values in range for indexing, so 7 maps to 2, "按大小".
     */
    fun sortLabel(mode: Int): String = listOf("按时间", "按名称", "按大小")[mode.coerceIn(0, 2)]

    /** 删本地音乐目录里的音频文件，并提示删掉几个。 */
    fun deleteLocalMusic(a: Activity) {
        // Only direct children of each music directory are listed; files inside subfolders are not
        // touched.
        val files = musicDirsOf(a)
            .flatMap { it.listFiles()?.toList().orEmpty() }
            .filter { it.isFile && it.extension.lowercase() in AUDIO_EXT }
        if (files.isEmpty()) { toast(a, "本地音乐目录里没有可删的音频"); return }
        var n = 0
        // n counts only deletes that returned true, so it can be lower than files.size.
        files.forEach { if (runCatching { it.delete() }.getOrDefault(false)) n++ }
        toast(a, "已删除 $n 个音频")
    }

    /** 音乐目录里的音频文件，按文件名排序。 */
    fun musicFiles(a: Activity): List<File> = musicDirsOf(a)
        .flatMap { it.listFiles()?.toList().orEmpty() }
        .filter { it.isFile && it.extension.lowercase() in AUDIO_EXT }
        .sortedBy { it.name }

    /** 单行输入——只问「填什么」，不负责写到哪。写哪由调用点的回调决定。 */
    fun input(a: Activity, title: String, hint: String, initial: String = "",
              onOk: (String) -> Unit) = askText(a, title, hint, initial, onOk)

    /**
     * Input is trimmed before onOk runs, and onOk runs inside the positive button's click on the
     * main thread.
     */
    private fun askText(a: Activity, title: String, hint: String, initial: String = "",
                        onOk: (String) -> Unit) {
        val box = EditText(a).apply {
            this.hint = hint; setSingleLine(); setText(initial)
            // Selection on focus is enabled only when there is initial text, so an empty box
            // starts with a plain cursor.
            setSelectAllOnFocus(initial.isNotEmpty())
            // 有初始值时整段选中。
            if (initial.isNotEmpty()) post { setSelection(0, text.length) }
        }
        AlertDialog.Builder(a).setTitle(title).setView(LinearLayout(a).also {
            // Padding is in raw pixels.
            it.setPadding(48, 24, 48, 0)
            // The box fills the padded row's width.
            it.addView(box, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val v = box.text.toString().trim()
                // Example: "   " trims to "", so the callback is skipped and the dialog simply
                // closes.
                if (v.isNotEmpty()) onOk(v)
            }.show()
    }

    /** 新建文件夹：在第一个音乐目录里建子目录。 */
    fun createMusicFolder(a: Activity) {
        // The external music directory comes first when available, otherwise the internal music/.
        val root = musicDirsOf(a).firstOrNull() ?: a.filesDir
        askText(a, "新建文件夹", "文件夹名") { name ->
            val d = File(root, name)
            // A name containing "/" makes mkdirs create nested folders, and the toast then shows
            // only the last segment.
            val ok = d.mkdirs() || d.isDirectory   // 已存在也算建好了
            toast(a, if (ok) "已新建 ${d.name} → ${root.name}" else "新建失败：重名或权限")
        }
    }

    /** 重命名：点哪个文件、填什么名，原地 renameTo。 */
    fun renameMusic(a: Activity) {
        // names is built from this same list in order, so the tapped index i picks the matching
        // file.
        val files = musicFiles(a)
        if (files.isEmpty()) { toast(a, "没有可重命名的音频"); return }
        val names = files.map { it.name }.toTypedArray()
        AlertDialog.Builder(a).setTitle("重命名哪一个？")
            .setItems(names) { _, i ->
                val f = files[i]
                // The new name is used as typed; dropping the audio extension makes musicFiles
                // stop listing the file.
                askText(a, "重命名 ${f.name}", "新文件名（含扩展名）") { new ->
                    val dst = File(f.parentFile, new)
                    // renameTo would replace a file that already has this name.
                    val ok = !dst.exists() && runCatching { f.renameTo(dst) }.getOrDefault(false)
                    toast(a, if (ok) "已重命名为 $new" else "重命名失败：$new")
                }
            }.show()
    }

    /** 移动：选文件 → 移到另一个音乐目录。renameTo 不成就拷过去再删原的。 */
    fun moveMusic(a: Activity) {
        val files = musicFiles(a)
        if (files.isEmpty()) { toast(a, "没有可移动的音频"); return }
        val names = files.map { it.name }.toTypedArray()
        AlertDialog.Builder(a).setTitle("移动哪一个？")
            .setItems(names) { _, i ->
                val f = files[i]
                // 目标取第一个不是当前所在目录的音乐目录，没有就用内部 music/。
                val here = f.parentFile
                val dirs = musicDirsOf(a)
                // Example: a file in external music/ moves to internal music/, and one in internal
                // music/ moves to external. With no external directory, the only candidate equals
                // here, so the fallback is the file's own directory, dst is the file itself and
                // the move fails.
                val to = dirs.firstOrNull { it != here } ?: File(a.filesDir, "music")
                // Creates the target directory in case it does not exist yet.
                to.mkdirs()
                // Exceptions from copyTo or delete become false through getOrDefault.
                val ok = runCatching {
                    val dst = File(to, f.name)
                    // renameTo fails across file systems, such as external versus internal
                    // storage, so the fallback copies and then deletes. The || means copying runs
                    // only when the rename fails. A same-named file at the target is never
                    // replaced: the move fails instead.
                    !dst.exists() && (f.renameTo(dst) || (f.copyTo(dst, overwrite = true).exists() && f.delete()))
                }.getOrDefault(false)
                toast(a, if (ok) "已移动到 ${to.name}/${f.name}" else "移动失败")
            }.show()
    }

    // ---------- 定时关闭 ----------

    /**
     * 选定时时长；已有定时时列表首项是「关闭定时」。
     */
    fun sleepTimerDialog(a: Activity) {
        // Timer state is read once when the dialog is built; armed decides whether list indexes
        // are shifted by one.
        val armed = SleepTimer.isArmed()
        val remaining = SleepTimer.remainingLabel()
        val labels = buildList {
            if (armed) add("关闭定时（剩余 $remaining）")
            addAll(listOf("15 分钟", "30 分钟", "60 分钟", "90 分钟"))
        }
        AlertDialog.Builder(a)
            .setTitle(if (armed) "定时关闭 · 剩余 $remaining" else "定时关闭")
            .setItems(labels.toTypedArray()) { _, i ->
                if (armed && i == 0) { SleepTimer.cancel(a); toast(a, "已关闭定时") }
                else {
                    // Example: when armed, tapping index 2 gives 2 - 1 = 1, which is 30 minutes;
                    // when unarmed, index 2 is 60 minutes.
                    val min = listOf(15, 30, 60, 90)[i - if (armed) 1 else 0]
                    SleepTimer.arm(a, min)
                    toast(a, "定时已启动：$min 分钟")
                }
            }.setNegativeButton("取消", null).show()
    }

    // ---------- 播放进度 ----------

    /** 显示上次播放位置，可回到开头或前进 5 分钟。 */
    fun progressDialog(a: Activity) {
        // Both values are seconds, as mmss and the +300 step assume; a total of 0 means no
        // playback was recorded.
        val pos = Prefs.getInt(a, "shangCiWeiZhi", 0)
        val total = Prefs.getInt(a, "zongShiChang", 0)
        val msg = if (total > 0) "上次停在 ${mmss(pos)} / ${mmss(total)}" else "还没有播放记录"
        AlertDialog.Builder(a).setTitle("播放进度")
            .setMessage(msg)
            .setItems(arrayOf("回到开头", "前进 5 分钟", "记住当前位置")) { _, i ->
                when (i) {
                    0 -> { Prefs.setInt(a, "shangCiWeiZhi", 0); toast(a, "已回到开头") }
                    1 -> {   // 前进 5 分钟；有总时长时不超过总时长。
                        // Example: pos 3400 and total 3600 gives 3700, capped to 3600, "60:00".
                        var t = pos + 300
                        if (total > 0) t = t.coerceAtMost(total)
                        Prefs.setInt(a, "shangCiWeiZhi", t)
                        toast(a, "已前进到 ${mmss(t)}")
                    }
                    else -> toast(a, "已记住 ${mmss(pos)}")
                }
            }.setNegativeButton("关闭", null).show()
    }

    /**
     * Minutes are not split into hours: 125 gives "2:05" and 3725 gives "62:05".
     */
    private fun mmss(sec: Int): String = "%d:%02d".format(sec / 60, sec % 60)

    // ---------- 阅读设置 ----------

    /** 翻页方式存进设置，点即生效。 */
    fun setPageMode(a: Activity, mode: String) {
        // The mode string is stored exactly as passed in.
        Prefs.setString(a, "fanYeMoShi", mode)
        toast(a, "翻页方式：$mode")
    }

    // ---------- 系统设置 ----------

    /** 切换系统类开关；标签含「悬浮」时额外提示需要悬浮窗权限。 */
    fun systemToggle(a: Activity, key: String, label: String) {
        // Uses togglePref's default of false, so an unset key turns on at the first tap.
        val v = togglePref(a, key, label)
        if (label.contains("悬浮")) toast(a, "$v（需要系统「显示在其他应用上层」权限才真正浮出）")
        else toast(a, v)
    }

    /** 数据统计：本地书库条数 + 数据库文件大小。 */
    fun dataStats(a: Activity): String {
        // Runs a synchronous query on the calling thread; any failure shows as 0 books.
        val books = runCatching { ServiceLocator.books(a).allSync().size }.getOrDefault(0)
        // Measures only the main database file, not SQLite's journal or WAL siblings.
        val db = runCatching { a.getDatabasePath("longniu.db").let { f -> if (f.exists()) f.length() else 0L } }
            .getOrDefault(0L)
        return "本地 $books 本书 · 数据库 ${bytesText(db)}"
    }

    /** 导出备份：打成 zip 落到应用私有目录。 */
    fun exportBackup(a: Activity) {
        // getExternalFilesDir returns null when external storage is unavailable, so the backup
        // then goes to internal files.
        val dir = a.getExternalFilesDir(null) ?: a.filesDir
        // The millisecond timestamp gives each export its own file name.
        val out = File(dir, "longniu-backup-${System.currentTimeMillis()}.zip")
        toast(a, "正在导出…")
        // MainScope runs on Dispatchers.Main, so the toast afterwards is on the main thread; the
        // scope is not tied to the activity's lifecycle.
        MainScope().launch {
            val r = BackupManager(a).export(out)
            toast(
                a, if (r.ok) "已导出 ${r.file?.name}（${bytesText(r.file?.length() ?: 0L)}）" else r.message
            )
        }
    }

    // ---------- 内部 ----------

    fun toast(a: Activity, msg: String) = Toast.makeText(a, msg, Toast.LENGTH_SHORT).show()

    /** `@+id/shang_yi` → "shang_yi"；非 XML id 返回 null。 */
    private fun entryName(a: Activity, id: Int): String? =
        if (id == View.NO_ID) null else try { a.resources.getResourceEntryName(id) } catch (e: Exception) { null }

    /**
     * Depth-first, preorder walk; a matching view is collected and not descended into, so matches
     * nested inside a match are skipped.
     */
    private fun <T : View> collect(v: View, cls: Class<T>, out: MutableList<T>) {
        // The isInstance check is what makes the unchecked cast hold.
        if (cls.isInstance(v)) { @Suppress("UNCHECKED_CAST") out.add(v as T); return }
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), cls, out)
    }

    // ---------- 跳转 ----------

    fun open(a: Activity, cls: Class<out Activity>) {
        // A plain explicit intent with no extras.
        a.startActivity(Intent(a, cls))
    }

    /** 进入阅读页：优先用当前 bookId，没有就取最近更新的书。 */
    fun openBook(a: Activity, cls: Class<out Activity>, chapterIndex: Int = -1) {
        // Example: with no current book and an empty library, id becomes 0 and no bookId extra is
        // sent.
        val id = PageArgs.bookId.takeIf { it > 0 }
            ?: ServiceLocator.books(a).allSync().maxByOrNull { it.updatedAt }?.id ?: 0L
        Intent(a, cls).apply {
            if (id > 0) putExtra("bookId", id)
            // 只有 chapterIndex >= 0 才带 extra；-1 表示不指定章节，由阅读器自己恢复进度。
            if (chapterIndex >= 0) putExtra("chapterIndex", chapterIndex)
        }.also(a::startActivity)
    }

    fun share(a: Activity) {
        // When lookup by the current id finds nothing, the most recently updated book is used
        // instead.
        val book = ServiceLocator.books(a).findByIdSync(PageArgs.bookId)
            ?: ServiceLocator.books(a).allSync().maxByOrNull { it.updatedAt }
        val text = if (book != null) "我在「飞鸟听书」看《${book.title}》，推荐给你" else "我在用「飞鸟听书」听书，推荐给你"
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "飞鸟听书")
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // 没有可处理分享的应用时 startActivity 会抛异常——按钮不能一按就崩。
        runCatching { a.startActivity(Intent.createChooser(send, "分享到"))
        }.onFailure { Toast.makeText(a, "没有可用的分享应用", Toast.LENGTH_SHORT).show() }
    }

    // ---------- 设置页 ----------

    /**
     * 检查更新：只显示当前版本号。
     * 没有更新服务器就没有「有新版本」，不能谎报。
     */
    fun checkUpdate(a: Activity) {
        // A missing package or a null or blank versionName all end up as "1.0".
        val v = runCatching {
            a.packageManager.getPackageInfo(a.packageName, 0).versionName
        }.getOrNull().orEmpty().ifBlank { "1.0" }
        AlertDialog.Builder(a).setTitle("检查更新")
            .setMessage("当前版本：$v$NL${NL}这是本地复刻版，没有更新服务器；有新构建时直接覆盖安装即可。")
            .setPositiveButton("知道了", null).show()
    }

    /** 检测：网络、本地书库、应用目录的可用存储空间。 */
    fun selfCheck(a: Activity) {
        // One catalog query per book runs synchronously, so the check slows as the library grows.
        val books = ServiceLocator.books(a).allSync()
        var chapters = 0
        for (b in books) chapters += ServiceLocator.chapters(a).catalogSync(b.id).size
        // usableSpace reports free bytes on the partition that holds filesDir.
        val free = runCatching { a.filesDir.usableSpace }.getOrDefault(0L)
        val net = runCatching {
            val cm = a.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // A non-null activeNetwork means a default network exists, not that it reaches the
            // internet; a SecurityException without network-state permission reads as not
            // connected.
            cm.activeNetwork != null
        }.getOrDefault(false)
        val msg = listOf(
            "网络：" + if (net) "已连接" else "未连接",
            "书库：${books.size} 本 / $chapters 章",
            "可用存储：${bytesText(free)}"
        ).joinToString(NL)
        AlertDialog.Builder(a).setTitle("检测结果").setMessage(msg)
            .setPositiveButton("关闭", null).show()
    }

    /** 清理整个内部缓存目录，提示释放的字节数。 */
    fun clearAllCache(a: Activity) {
        // Unlike clearCache, the freed amount is measured as before minus after. Example: 5000
        // bytes before and 1000 after gives 4000, shown as "3.9 KB".
        val before = cacheBytes(a, null)
        runCatching {
            // Listing cacheDir/"." returns the cache's contents, so the cache directory itself is
            // kept.
            File(a.cacheDir, ".").listFiles()?.forEach { it.deleteRecursively() }
        }
        val after = cacheBytes(a, null)
        val freed = (before - after).coerceAtLeast(0L)
        Toast.makeText(a, if (freed > 0) "已清理 ${bytesText(freed)}" else "缓存已经是空的", Toast.LENGTH_SHORT).show()
    }

    /**
     * Only the "zhangHao" and "token" keys are removed from Prefs; other stores are untouched.
     */
    fun logout(a: Activity) {
        AlertDialog.Builder(a).setTitle("注销登录")
            .setMessage("会清掉本机保存的账号信息，书库和阅读进度保留。")
            .setNegativeButton("取消", null)
            .setPositiveButton("注销") { _, _ ->
                Prefs.init(a).edit().remove("zhangHao").remove("token").apply()
                Toast.makeText(a, "已注销", Toast.LENGTH_SHORT).show()
            }.show()
    }

    /**
     * Prefs is cleared first, default ReaderSettings are saved next, then three more named
     * preference files are cleared in turn.
     */
    fun resetSettings(a: Activity) {
        AlertDialog.Builder(a).setTitle("重置设置")
            .setMessage("所有开关、阅读设置、播放速度都会回到默认值；书库不受影响。")
            .setNegativeButton("取消", null)
            .setPositiveButton("重置") { _, _ ->
                // 清空通用设置、阅读设置和其余几份 SharedPreferences。
                Prefs.init(a).edit().clear().apply()
                ReaderSettingsStore(a)
                    .save(ReaderSettings())
                a.getSharedPreferences("longniu_reader", Activity.MODE_PRIVATE)
                    .edit().clear().apply()
                a.getSharedPreferences("app_settings", Activity.MODE_PRIVATE)
                    .edit().clear().apply()
                a.getSharedPreferences("longniu_playback", Activity.MODE_PRIVATE)
                    .edit().clear().apply()
                Toast.makeText(a, "设置已重置", Toast.LENGTH_SHORT).show()
                // Recreate runs last so the page is rebuilt from the reset values.
                a.recreate()
            }.show()
    }
}
