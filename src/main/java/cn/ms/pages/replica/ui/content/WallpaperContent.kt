/*
 * Copies the PNG and JPG images under assets/covers into filesDir/wallpapers and shows them in a
 * ListView, where a tap or the long-press menu sets or clears the reading background through
 * ReadingExtras. load calls ensure to get the local files and turns them into BiZhiItem rows, and
 * apply expects that list as its data. apply attaches a BiZhiAdapter for taps, then binds long
 * clicks to the rows currently visible, once after the first layout and again on every scroll
 * callback.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.AbsListView
import android.widget.ListView
import cn.ms.pages.replica.R
import cn.ms.pages.replica.ui.adapter.BiZhiAdapter
import cn.ms.pages.replica.ui.adapter.BiZhiItem
import cn.ms.pages.replica.ui.behavior.PageActions
import java.io.File
import java.io.FileOutputStream

/**
 * “壁纸”页的内容提供者。
 *
 * 把 `assets/covers/` 里的 PNG/JPG 解出来放到本地。
 * 点一张就设为阅读页背景；长按某张后弹菜单：
 * - 设为阅读页背景（持久化到 [ReadingExtras]）
 * - 清除背景（恢复纯色）
 */
object WallpaperContent {

    /**
     * mkdirs runs on every call; its false result when the folder already exists is ignored.
     */
    private fun dir(context: Context): File {
        val d = File(context.filesDir, "wallpapers")
        d.mkdirs()
        return d
    }

    /** 同步保证本地有 covers 里的图，已存在且非空的不会重新解压。 */
    fun ensure(context: Context): List<File> {
        val dirF = dir(context)
        // If the asset folder cannot be listed, this yields no candidates, and the method returns
        // an empty list.
        val assets = runCatching { context.assets.list("covers").orEmpty().toList() }.getOrElse { emptyList() }
        // The names are sorted so positions stay stable across calls: covers holding b.jpg, a.png
        // and readme.txt give [a.png, b.jpg].
        val candidates = assets.filter { it.endsWith(".png") || it.endsWith(".jpg") }.sorted()
        val out = ArrayList<File>()
        for (name in candidates) {
            val outFile = File(dirF, name)
            // A missing or zero-length file is copied again; any other existing file is reused as
            // is.
            if (!outFile.isFile || outFile.length() == 0L) {
                // A failed copy does not stop the other images; its partial file is removed, so it
                // is neither listed nor kept from the next copy.
                runCatching {
                    context.assets.open("covers/$name").use { input ->
                        FileOutputStream(outFile).use { input.copyTo(it) }
                    }
                }.onFailure { outFile.delete() }
            }
            // Only files present after the copy attempt are returned, so a failed image is left
            // out of the list.
            if (outFile.isFile) out.add(outFile)
        }
        return out
    }

    /**
     * The id is the index in ensure's sorted list, so for [a.png, b.jpg] this gives ids 0 and 1
     * with titles "a" and "b".
     */
    fun load(context: Context): List<BiZhiItem> {
        return ensure(context).mapIndexed { i, f -> BiZhiItem(i.toLong(), f.nameWithoutExtension, f.absolutePath) }
    }

    fun apply(activity: Activity, root: View, data: Any) {
        @Suppress("UNCHECKED_CAST")
        val items = data as List<BiZhiItem>
        // Without this list view the method stops before setting any listener or showing any
        // toast.
        val list = root.findViewById<ListView>(R.id.searchItemListId) ?: return
        // Read once here, so the closing toast reports the background as it was when apply began.
        val current = ReadingExtras.backgroundImagePath(activity)

        list.adapter = BiZhiAdapter(activity, items) { item ->
            val path = item.cover
            if (path.isNullOrBlank()) {
                PageActions.toast(activity, "这张壁纸读不出来")
            } else {
                ReadingExtras.setBackgroundImage(activity, path)
                PageActions.toast(activity, "已设为阅读页背景：${item.title}")
            }
        }
        // Every scroll callback rebinds the visible rows, so each row's long click points to the
        // item now at its position.
        list.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                bindLongClicks(list, items, activity)
            }
        })
        // 首次也要绑定一次，影响当前可见的 item
        list.post {
            bindLongClicks(list, items, activity)
        }

        PageActions.toast(
            activity,
            if (current == null) "点一张壁纸就设为阅读背景（共 ${items.size} 张）"
            else "当前背景：${File(current).name}"
        )
    }

    private fun showMenu(activity: Activity, item: BiZhiItem) {
        AlertDialog.Builder(activity)
            .setTitle("壁纸 ${item.title}")
            .setItems(arrayOf("设为阅读页背景", "恢复纯色背景")) { _, which ->
                when (which) {
                    0 -> {
                        ReadingExtras.setBackgroundImage(activity, item.cover.orEmpty())
                        PageActions.toast(activity, "已设为阅读页背景：${item.title}")
                    }
                    else -> {
                        ReadingExtras.clearBackgroundImage(activity)
                        PageActions.toast(activity, "已恢复纯色背景")
                    }
                }
            }
            .show()
    }

    /**
     * Only children currently attached to the list get a listener; rows that scroll into view are
     * handled by the next call.
     */
    private fun bindLongClicks(list: ListView, items: List<BiZhiItem>, activity: Activity) {
        val first = list.firstVisiblePosition
        val count = list.childCount
        for (i in 0 until count) {
            val v = list.getChildAt(i) ?: continue
            // The child index is offset by the first visible position: with first = 4, child 0
            // maps to items[4].
            val pos = first + i
            // Positions beyond the item list are skipped, and those rows keep whatever listener
            // they had.
            val item = items.getOrNull(pos) ?: continue
            v.setOnLongClickListener {
                showMenu(activity, item)
                true
            }
        }
    }
}
