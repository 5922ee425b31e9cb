package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import cn.ms.pages.replica.R
import cn.ms.pages.replica.data.ServiceLocator
import cn.ms.pages.replica.data.db.BookEntity
import cn.ms.pages.replica.data.db.ChapterTitle
import cn.ms.pages.replica.pages.ActivityZhuanJi
import cn.ms.pages.replica.ui.adapter.BookListAdapter
import cn.ms.pages.replica.ui.adapter.WangPanAdapter
import cn.ms.pages.replica.ui.adapter.XiaoGongJuAdapter
import cn.ms.pages.replica.ui.adapter.XiaoGongJuItem
import cn.ms.pages.replica.ui.adapter.YinYueItem
import cn.ms.pages.replica.ui.content.DataMap.toBookItem
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 页面内容：各页的数据加载（load）与视图绑定（apply）。
 *
 * 本地书数据从 [ServiceLocator] 的 repo 读取。
 */
object PageContent {

    // 小工具名称列表（按下标生成 XiaoGongJuItem）。
    private val TOOLS = listOf<String>(
    )

    // ── 站点列表数据 ──
    private data class SiteEntry(val name: String, val url: String)
    private data class HomePayload(val sites: List<SiteEntry>)

    // ── 网盘：本地文件目录 ListView(albumListId) ──
    private data class WangPanPayload(val items: List<XiaoGongJuItem>)

    private fun loadWangPan(a: Context): WangPanPayload {
        // 列出本 App 外部文件目录下排序后的前 20 项；目录不可用时 items 为空。
        val files = a.getExternalFilesDir(null)?.listFiles()
            ?.sortedByDescending { it.lastModified() }?.take(20).orEmpty()
        // Sorting runs before take(20), so the list keeps the 20 most recently modified entries,
        // newest first.
        val items = files.map {
            // Directories are shown with size 0, because File.length() has no defined meaning for
            // a directory.
            DataMap.wangPan(it.name, DataMap.bytes(if (it.isDirectory) 0 else it.length()),
                SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(it.lastModified())), it.isDirectory)
        }
        return WangPanPayload(items)
    }

    private fun applyWangPan(a: Activity, root: View, data: Any) {
        // data must be the WangPanPayload made by loadWangPan; any other type throws
        // ClassCastException.
        val p = data as WangPanPayload
        (root.findViewById<ListView>(R.id.albumListId))?.adapter =
            WangPanAdapter(a, p.items)
        (root.findViewById<TextView>(R.id.wjjTextId))?.text =
            if (p.items.isEmpty()) "本地目录为空（导入 TXT 后会出现文件）" else "共 ${p.items.size} 项"
    }

    // ── 小工具：gridViewId 网格 ──
    private fun loadTools(a: Context): List<XiaoGongJuItem> = TOOLS.mapIndexed { i, n -> XiaoGongJuItem(i, n) }

    private fun applyTools(a: Activity, root: View, data: Any) {
        // The element type is not checked at runtime; a wrong element type fails later, inside the
        // adapter.
        @Suppress("UNCHECKED_CAST")
        val items = data as List<XiaoGongJuItem>
        (root.findViewById<GridView>(R.id.gridViewId))?.adapter = XiaoGongJuAdapter(a, items)
    }

    // ── 阅读记录 / 收藏分页数据 ──
    private data class JiLuPayload(
        val tabs: List<String>,
        val pages: List<List<BookEntity>>,
        val favPages: List<List<BookEntity>>,
        val histCount: Int,
        val favCount: Int
    )

    private data class LocalMusicPayload(val items: List<YinYueItem>, val dir: File?)

    private data class PlayerPayload(
        val book: BookEntity?,
        val chapters: List<ChapterTitle>,
        val index: Int
    )

    // ── 本地书：ListView(lieBiaoId) ──
    private fun loadLocalBooks(a: Context): List<BookEntity> =
        ServiceLocator.books(a).allSync()

    private fun applyLocalBooks(a: Activity, root: View, data: Any) {
        @Suppress("UNCHECKED_CAST")
        val books = data as List<BookEntity>
        (root.findViewById<ListView>(R.id.lieBiaoId))?.adapter = BookListAdapter(a, books.map { it.toBookItem() }, onClick = { item ->
            openBook(a, item.id) // 点书进 ActivityZhuanJi
        })
        (root.findViewById<TextView>(R.id.boSearchTitleId))?.text =
            "本地书 · ${books.size} 本"
    }

    // ── 开书 ──
    // 以 "bookId" 传书 id 打开 ActivityZhuanJi；启动失败时忽略。
    private fun openBook(a: Activity, bookId: Long) {
        // A failed start, such as a missing activity, is swallowed, so a tap never crashes the
        // list.
        runCatching {
            a.startActivity(
                Intent(a, ActivityZhuanJi::class.java)
                    .putExtra("bookId", bookId))
        }
    }

    // BookPagerAdapter：每页一个 ListView，列出该 tab 的书。
    private class BookPagerAdapter(
        private val ctx: Context,
        private val tabs: List<String>,
        private val booksOf: (String) -> List<BookEntity>,
        private val rich: Boolean = false,
        private val showIntro: Boolean = false,
    ) : PagerAdapter() {
        override fun getCount() = tabs.size
        /**
         * instantiateItem returns the ListView itself as the page key, so identity comparison is
         * enough to match a view to its page.
         */
        override fun isViewFromObject(v: View, o: Any) = v === o
        override fun getPageTitle(position: Int): CharSequence = tabs[position]

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val lv = ListView(ctx)
            lv.divider = null
            lv.dividerHeight = 0
            // booksOf runs each time a page is created, so a re-created page reflects current
            // data. Clicks open a book only when ctx is an Activity; otherwise they do nothing.
            lv.adapter = BookListAdapter(ctx, booksOf(tabs[position]).map { it.toBookItem() }, showIntro, rich, { item ->
                (ctx as? Activity)?.let { openBook(it, item.id) } // 点书打开
            })
            container.addView(lv)
            return lv
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // obj is the ListView returned by instantiateItem, so it can be removed directly as a
            // View.
            container.removeView(obj as View)
        }
    }

    // 一页的数据加载与视图绑定。
    private class Binder(
        val load: (Context) -> Any,
        val apply: (Activity, View, Any) -> Unit
    )
}
