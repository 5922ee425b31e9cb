/*
 * Builds the music recommendation section's items and binds them into a grid. load scans an
 * internal and an external "music" folder for non-empty files with audio extensions, sorted by
 * name, and maps each to an item titled by its base name. If no such file exists, it falls back to
 * at most 12 wallpaper files with numbered placeholder titles. apply expects the list returned by
 * load, sets a grid adapter whose clicks show a toast, and then toasts the item count.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.GridView
import cn.ms.pages.replica.R
import cn.ms.pages.replica.ui.adapter.BeijingAdapter
import cn.ms.pages.replica.ui.adapter.BeijingItem
import cn.ms.pages.replica.ui.behavior.PageActions
import java.io.File

/** 音乐推荐 —— 展示本地音频；无音频时以壁纸资源占位 */
object MusicRecContent {

    private fun audioFiles(context: Context): List<File> {
        // listOfNotNull drops the external folder when getExternalFilesDir returns null, for
        // example when shared storage is unavailable.
        val dirs = listOfNotNull(
            File(context.filesDir, "music"),
            context.getExternalFilesDir("music"),
        )
        // listFiles returns null on an I/O error, which is treated as an empty folder. Zero-length
        // files are skipped.
        return dirs.filter { it.isDirectory }
            .flatMap { it.listFiles()?.toList().orEmpty() }
            .filter { it.isFile && it.length() > 0 && isAudio(it.name) }
            .sortedBy { it.name }
    }

    private fun isAudio(name: String): Boolean {
        // The check ignores case, so "Song.MP3" passes.
        val n = name.lowercase()
        return n.endsWith(".mp3") || n.endsWith(".m4a") || n.endsWith(".aac") ||
            n.endsWith(".wav") || n.endsWith(".flac") || n.endsWith(".ogg")
    }

    /** 模板 data = 可播放的本地音频列表 */
    fun load(context: Context): List<BeijingItem> {
        val songs = audioFiles(context)
        if (songs.isNotEmpty()) {
            // Ids are positions in the sorted list. For example, a.mp3 and b.flac become ids 0 and
            // 1 with titles "a" and "b".
            return songs.mapIndexed { i, f ->
                BeijingItem(id = i.toLong(), title = f.nameWithoutExtension, image = null)
            }
        }
        // 占位：复用壁纸，保证推荐区有内容
        return WallpaperContent.ensure(context).take(12).mapIndexed { i, f ->
            BeijingItem(id = i.toLong(), title = "推荐歌单 ${i + 1}", image = f.absolutePath)
        }
    }

    fun apply(activity: Activity, root: View, data: Any) {
        @Suppress("UNCHECKED_CAST")
        val items = data as List<BeijingItem>
        // If the layout has no such grid, apply returns early and shows no toast.
        val grid = root.findViewById<GridView>(R.id.tuiJianQuYuId) ?: return
        grid.adapter = BeijingAdapter(activity, items) { item ->
            PageActions.toast(activity, "播放：${item.title}")
        }
        PageActions.toast(activity, "音乐推荐 · ${items.size} 个")
    }
}
