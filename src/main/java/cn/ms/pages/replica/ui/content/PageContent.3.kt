package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import cn.ms.pages.replica.R
import cn.ms.pages.replica.data.ServiceLocator
import cn.ms.pages.replica.data.db.BookEntity
import cn.ms.pages.replica.ui.adapter.BookCoverAdapter
import cn.ms.pages.replica.ui.adapter.CategoryChipAdapter
import cn.ms.pages.replica.ui.adapter.CategoryItem

/**
 * 单页 Tab 内容绑定入口。
 */
object PageContent {

    private class BookPagerAdapter(
        private val context: Context,
        private val cats: List<String>,
        private val titleOf: (cat: String) -> List<BookEntity>,
        private val serialOnlyInEveryCat: Boolean,
        private val withSerialBadge: Boolean
    ) : PagerAdapter() {

        override fun getCount(): Int = cats.size
        /**
         * instantiateItem returns the page view itself as its key, so identity comparison is
         * enough.
         */
        override fun isViewFromObject(v: View, o: Any): Boolean = (v === o)

        /**
         * The book list is fetched when the page is built, so a page picks up the filter in effect
         * at that moment. Pages already built keep their old list until the adapter is replaced.
         */
        override fun instantiateItem(c: ViewGroup, i: Int): Any {
            val cat = cats[i]
            val books = titleOf(cat)
            val rv = RecyclerView(context).apply {
                // Each page gets its own id so sibling RecyclerViews in the pager never share one.
                id = View.generateViewId()
                layoutManager = GridLayoutManager(context, 3)
                setHasFixedSize(false)
                adapter = BookCoverAdapter(
                    items = books,
                    app = context.applicationContext as Application,
                    showSerialBadge = withSerialBadge
                )
            }
            c.addView(rv)
            return rv
        }

        override fun destroyItem(c: ViewGroup, i: Int, o: Any) {
            c.removeView(o as View)
        }
    }

    /** 推荐载荷 */
    private class TuiJianPayload(
        val categories: List<String>,
        val groups: Map<String, List<BookEntity>>
    )

    private fun loadTuiJian(a: Context): TuiJianPayload {
        val all = ServiceLocator.books(a).allSync()
        /**
         * Blank categories are dropped, and the rest are de-duplicated and sorted. associateWith
         * keeps that order, so groups.keys gives the same sequence.
         */
        val cats = all.map { it.category }.filter { it.isNotEmpty() }.distinct().sorted()
        val groups = cats.associateWith { c -> all.filter { it.category == c } }
        return TuiJianPayload(cats, groups)
    }

    private fun applyTuiJian(a: Activity, root: View, data: Any?) {
        val p = data as TuiJianPayload
        root.findViewById<TextView>(R.id.biaoTiId)?.text = "听推"
        root.findViewById<TextView>(R.id.editTextId)?.apply {
            hint = "搜索书名、作者、主播"
        }
        // Chip index i and pager page i refer to the same category because both use this key
        // order.
        val cats = p.groups.keys.toList()
        val pager = root.findViewById<ViewPager>(R.id.viewrpager)
        var catIndex = 0
        // These are lateinit because select and the chip callback refer to each other before
        // either is assigned.
        lateinit var catAdapter: CategoryChipAdapter
        lateinit var bridge: RvBridge

        // 选中分类：刷新分类标签并切换到对应页
        fun select(index: Int) {
            // Out-of-range indexes are ignored, which covers the case where there are no
            // categories.
            if (index !in cats.indices) return
            catAdapter.submit(cats.mapIndexed { i, t -> CategoryItem(i, t, i == index) })
            bridge.notifyDataSetChanged()
            catIndex = index
            pager?.setCurrentItem(index, true)
        }

        catAdapter = CategoryChipAdapter(
            a,
            cats.mapIndexed { i, t -> CategoryItem(i, t, i == 0) },
            onSelected = { item -> select(item.index) }
        )
        bridge = RvBridge(catAdapter)
        val tabs = root.findViewById<RecyclerView>(R.id.leiMuYiId)
        tabs?.apply {
            layoutManager = LinearLayoutManager(a, RecyclerView.HORIZONTAL, false)
            adapter = bridge
        }

        val filters = listOf("全部", "连载", "完结")
        // booksOf reads this value lazily whenever a page is instantiated.
        var filterIndex = 0
        lateinit var filterAdapter: CategoryChipAdapter
        lateinit var filterBridge: RvBridge

        fun booksOf(cat: String): List<BookEntity> {
            val src = p.groups[cat] ?: emptyList()
            return src.filter {
                when (filterIndex) {
                    // Filter 1 shows serial books that are not finished. Filter 2 shows every
                    // finished book, serial or not. Any other value shows all books.
                    1 -> it.isSerial && it.isFinished.not() // 连载 = 连载中
                    2 -> it.isFinished
                    else -> true
                }
            }
        }

        // 筛选条件变化后重建分页，并保持当前分类
        fun rebuildPager() {
            // A new adapter forces every page to be rebuilt through booksOf with the new filter.
            pager?.adapter = BookPagerAdapter(
                a,
                cats,
                { cat -> booksOf(cat) },
                serialOnlyInEveryCat = true,
                withSerialBadge = true
            )
            // The new adapter resets the position, so the stored category is restored without
            // animation.
            pager?.setCurrentItem(catIndex, false)
        }

        filterAdapter = CategoryChipAdapter(
            a,
            filters.mapIndexed { i, t -> CategoryItem(i, t, i == 0) },
            onSelected = { item ->
                filterIndex = item.index
                filterAdapter.submit(filters.mapIndexed { i, t -> CategoryItem(i, t, i == filterIndex) })
                filterBridge.notifyDataSetChanged()
                rebuildPager()
            }
        )
        filterBridge = RvBridge(filterAdapter)
        root.findViewById<RecyclerView>(R.id.leiMuErId)?.apply {
            layoutManager = LinearLayoutManager(a, RecyclerView.HORIZONTAL, false)
            adapter = filterBridge
        }

        pager?.adapter = BookPagerAdapter(
            a,
            cats,
            { cat -> booksOf(cat) },
            serialOnlyInEveryCat = true,
            withSerialBadge = true
        )

        // A swipe only syncs the chips and catIndex. It does not call select, which would call
        // setCurrentItem again.
        pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                catAdapter.submit(cats.mapIndexed { i, t -> CategoryItem(i, t, i == position) })
                bridge.notifyDataSetChanged()
                catIndex = position
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /** 听过载荷 */
    private class JiLuPayload(
        val tabs: List<String>,
        val initialPages: List<List<BookEntity>>,
        val collect: List<List<BookEntity>>,
        val listenedCount: Int,
        val collectCount: Int
    )

    private fun loadJiLu(a: Context): JiLuPayload {
        val repo = ServiceLocator.books(a)
        val all = repo.allSync()
        val listened = ServiceLocator.histories(a).recentSync(30).map { it.book }
        /**
         * When there is no history, the first 6 books are shown instead.
         */
        val listenedSafe = if (listened.isEmpty()) all.take(6) else listened
        val favs = repo.favoritesSync()
        val favSafe = if (favs.isEmpty()) all.take(6) else favs
        val tabs = listOf("收音机", "听书", "看书", "连载", "完结", "全部")

        // 按 tabs 顺序生成每页的书单
        fun pagesOf(list: List<BookEntity>): List<List<BookEntity>> = listOf(list, list, list.filter { it.category == "看书" },
            list.filter { it.isSerial && !it.isFinished },
            list.filter { it.isFinished },
            list)

        /**
         * The counts are sizes after the fallback. For example, with no history and 10 books,
         * listenedCount is 6.
         */
        return JiLuPayload(tabs, pagesOf(listenedSafe), pagesOf(favSafe), listenedSafe.size, favSafe.size)
    }

    private fun applyJiLu(a: Activity, root: View, data: Any) {
        val p = data as JiLuPayload
        root.findViewById<TextView>(R.id.biaoTiId)?.text = "听记"
        root.findViewById<TextView>(R.id.editTextId)?.hint = "搜索书名、作者、主播"

        val pager = root.findViewById<ViewPager>(R.id.viewrpager)
        pager?.adapter = BookPagerAdapter(a, p.tabs, { cat ->
            val idx = p.tabs.indexOf(cat)
            if (idx >= 0) p.initialPages.getOrElse(idx) { emptyList() } else emptyList()
        }, false, false)

        root.findViewById<TextView>(R.id.biaoTiId)?.text = "听记"
    }
}
