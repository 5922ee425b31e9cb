/*
 * Turns database entities into adapter item models for the lists, and builds chapter, album and
 * folder-style items from raw values. The entity mappers call plays and bytes, so those thresholds
 * decide the count and size text each list shows, and an empty coverPath always becomes a null
 * cover. Two small helpers at the end test whether a view is list-like and convert dp to pixels.
 */
package cn.ms.pages.replica.ui.content

import android.content.Context
import android.view.View
import android.widget.GridView
import android.widget.ListView

import androidx.recyclerview.widget.RecyclerView

import cn.ms.pages.replica.data.db.BookEntity
import cn.ms.pages.replica.data.db.DownloadEntity
import cn.ms.pages.replica.data.db.RecentBook
import cn.ms.pages.replica.ui.adapter.AlbumItem
import cn.ms.pages.replica.ui.adapter.BookItem
import cn.ms.pages.replica.ui.adapter.ChapterItem
import cn.ms.pages.replica.ui.adapter.DownloadItem
import cn.ms.pages.replica.ui.adapter.JiLuDeleteItem
import cn.ms.pages.replica.ui.adapter.WangPanItem

/**
 * 实体 -> UI 模型的映射 + 格式化。
 */
object DataMap {

    /** 播放量格式化：1234 -> "1234"，1.4万，3.2亿 */
    fun plays(n: Long): String = when {
        // Zero or negative counts give an empty string, so no play count is shown at all.
        n <= 0 -> ""
        n < 10_000 -> "$n"
        // Example: 14_000 divides to 1.4 and shows as "1.4万"; String.format uses the default
        // locale, so the decimal mark can differ by device.
        n < 100_000_000 -> String.format("%.1f万", n / 10_000.0)
        else -> String.format("%.1f亿", n / 100_000_000.0)
    }

    fun bytes(n: Long): String = when {
        n <= 0 -> "0B"
        n < 1024 -> "${n}B"
        // Binary units: 1536 divides to 1.5 and shows as "1.5KB"; only the GB branch keeps two
        // decimals.
        n < 1024 * 1024 -> String.format("%.1fKB", n / 1024.0)
        n < 1024L * 1024 * 1024 -> String.format("%.1fMB", n / 1024.0 / 1024)
        else -> String.format("%.2fGB", n / 1024.0 / 1024 / 1024)
    }

    /**
     * An empty coverPath becomes null, so "no cover" has a single form. tracks keeps its trailing
     * dash, e.g. "12集-". isUpdate mirrors isSerial.
     */
    fun BookEntity.toBookItem(lastChapterName: String? = null): BookItem = BookItem(
        id = id,
        title = title,
        narrator = narrator,
        cover = coverPath.ifEmpty { null },
        tracks = if (tracks > 0) "${tracks}集-" else "",
        isSerial = isSerial,
        core = plays(core),
        intro = intro,
        lastChapter = lastChapterName,
        isTop = isTop,
        isUpdate = isSerial
    )

    /**
     * The chapter index and the book's lastChapter become the label passed on, e.g. index 5 gives
     * "第 5 章 · " followed by that name.
     */
    fun RecentBook.toBookItem(): BookItem =
        book.toBookItem("第 $chapterIndex 章 · ${book.lastChapter}")

    /**
     * The tracks field receives category here, as is, without the 集 suffix that toBookItem adds to
     * track counts.
     */
    fun BookEntity.toJiLuDeleteItem(): JiLuDeleteItem = JiLuDeleteItem(
        id = id,
        title = title,
        cover = coverPath.ifEmpty { null },
        core = plays(core),
        isSerial = isSerial,
        tracks = category,
        narrator = narrator
    )

    /**
     * Title is the chapter id after '#', e.g. 42 gives "#42"; cover is always null, size formats
     * totalBytes and count formats the bytes field.
     */
    fun DownloadEntity.toDownloadItem(): DownloadItem = DownloadItem(
        id = id,
        title = "#$chapterId",
        cover = null,
        hint = DownloadEntity.stateName(state),
        size = bytes(totalBytes),
        count = bytes(bytes)
    )

    /** "网盘文件夹式"条目 */
    fun wangPan(name: String, size: String, date: String, dir: Boolean): WangPanItem = WangPanItem(
        id = name.hashCode().toLong(),
        title = name,
        date = if (dir) "文件夹 · $date" else "$size · $date"
    )

    /** 章节条目。前 3 章视为"已缓存" */
    fun chapter(index: Int, title: String): ChapterItem = ChapterItem(
        id = index.toLong(), title = title, free = index <= 3
    )

    /** 专辑集条目。order 两位补零，downloaded 表示已缓存 */
    fun album(order: Int, title: String, downloaded: Boolean = false): AlbumItem = AlbumItem(
        id = order.toLong(),
        order = String.format("%02d", order),
        title = title,
        attr = if (downloaded) "已缓存" else "",
        downloaded = downloaded
    )
}

/** 是否为列表类视图（ListView / GridView / RecyclerView） */
internal val View.isListLike: Boolean
    get() = this is ListView || this is GridView || this is RecyclerView

/**
 * Multiplies by screen density and truncates toward zero: 10f at density 2.75 gives 27.5, returned
 * as 27.
 */
internal fun Context.dp(v: Float): Int = (v * this.resources.displayMetrics.density).toInt()
