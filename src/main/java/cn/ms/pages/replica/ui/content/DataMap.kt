package cn.ms.pages.replica.ui.content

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
        // Zero and negative counts show an empty string rather than "0".
        n <= 0 -> ""
        n < 10_000 -> "$n"
        // For example, 14_000 becomes "1.4万". String.format uses the default locale, so the
        // decimal separator can vary.
        n < 100_000_000 -> String.format("%.1f万", n / 10_000.0)
        else -> String.format("%.1f亿", n / 100_000_000.0)
    }

    fun bytes(n: Long): String = when {
        n <= 0 -> "0B"
        n < 1024 -> "${n}B"
        n < 1024 * 1024 -> String.format("%.1fKB", n / 1024.0)
        // For example, 1_572_864 bytes gives "1.5MB". Only values of 1 GiB and up reach the
        // two-decimal GB branch.
        n < 1024L * 1024 * 1024 -> String.format("%.1fMB", n / 1024.0 / 1024)
        else -> String.format("%.2fGB", n / 1024.0 / 1024 / 1024)
    }

    /**
     * An empty coverPath becomes null, so "no cover" has a single form. meta keeps its trailing
     * dash, e.g. "12集-". updating mirrors isSerial.
     */
    fun BookEntity.toBookItem(lastChapterName: String? = null): BookItem = BookItem(
        id = id,
        title = title,
        narrator = narrator,
        coverPath = coverPath.ifEmpty { null },
        meta = if (tracks > 0) "${tracks}集-" else "",
        serial = isSerial,
        plays = plays(core),
        intro = intro,
        subtitle = lastChapterName,
        pinned = isTop,
        updating = isSerial
    )

    /**
     * For example, chapterIndex 3 gives the subtitle "第 3 章 · " followed by book.lastChapter.
     */
    fun RecentBook.toBookItem(): BookItem =
        book.toBookItem("第 $chapterIndex 章 · ${book.lastChapter}")

    fun BookEntity.toJiLuDeleteItem(): JiLuDeleteItem = JiLuDeleteItem(
        id = id,
        title = title,
        coverPath = coverPath.ifEmpty { null },
        plays = plays(core),
        serial = isSerial,
        category = category,
        narrator = narrator
    )

    /**
     * Inside this extension, bytes(...) resolves to DataMap.bytes. The argument is this entity's
     * own bytes property.
     */
    fun DownloadEntity.toDownloadItem(): DownloadItem = DownloadItem(
        id = id,
        name = "#$chapterId",
        cover = null,
        status = DownloadEntity.stateName(state),
        sizeText = bytes(totalBytes),
        sizeText2 = bytes(bytes)
    )

    /** "网盘文件夹式"条目 */
    fun wangPan(name: String, size: String, date: String, dir: Boolean): WangPanItem = WangPanItem(
        id = name.hashCode().toLong(),
        name = name,
        text = if (dir) "文件夹 · $date" else "$size · $date"
    )

    /** 章节条目。前 3 章视为"已缓存" */
    fun chapter(index: Int, title: String): ChapterItem = ChapterItem(
        order = index, title = title, cached = index <= 3
    )

    /** 专辑集条目。order 两位补零，downloaded 表示已缓存 */
    fun album(order: Int, title: String, downloaded: Boolean = false): AlbumItem = AlbumItem(
        order = order,
        orderText = String.format("%02d", order),
        title = title,
        status = if (downloaded) "已缓存" else "",
        downloaded = downloaded
    )
}
