package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import cn.ms.pages.replica.R
import cn.ms.pages.replica.data.ServiceLocator
import cn.ms.pages.replica.data.db.BookEntity
import cn.ms.pages.replica.data.repo.BookRepository
import cn.ms.pages.replica.feature.source.RemoteRecents
import cn.ms.pages.replica.ui.adapter.BookItem
import cn.ms.pages.replica.ui.adapter.BookListAdapter
import cn.ms.pages.replica.ui.adapter.CategoryChipAdapter
import cn.ms.pages.replica.ui.adapter.CategoryItem
import cn.ms.pages.replica.ui.adapter.SimpleTextAdapter
import cn.ms.pages.replica.ui.adapter.TextItem

object PageContent {

    // ===== 历史/收藏 =====

    private fun applyJiLu(a: Activity, root: View, data: Any?) {
        val p = data as JiLuPayload
        val histLabel = root.findViewById<TextView>(R.id.liShiTextId)
        val favLabel = root.findViewById<TextView>(R.id.shouCangTextId)
        histLabel?.text = "历史（${p.histCount}）"
        favLabel?.text = "收藏（${p.favCount}）"

        val pager = root.findViewById<ViewPager>(R.id.viewrpager)
        // mode 0=历史 / 1=收藏；chipIndex 为当前选中分类
        val mode = intArrayOf(0)
        val chipIndex = intArrayOf(1)

        fun rebuild() {
            val pages = if (mode[0] == 0) p.pages else p.favPages
            pager?.adapter = BookPagerAdapter(a,
                p.tabs,
                { tab -> pages.getOrNull(p.tabs.indexOf(tab)) ?: emptyList() },
                true,
                false)
            pager?.setCurrentItem(chipIndex[0], false)
            // 当前模式的标签为黑色，另一个为灰色
            val on = Color.parseColor("#FF000000")
            val off = Color.parseColor("#FF888888")
            histLabel?.setTextColor(if (mode[0] == 0) on else off)
            favLabel?.setTextColor(if (mode[0] == 1) on else off)
            histLabel?.paintFlags = histLabel?.paintFlags ?: 0
            favLabel?.paintFlags = favLabel?.paintFlags ?: 0
        }

        // 分类 chip：点击同步 ViewPager
        lateinit var chipBridge: RvBridge
        lateinit var chips: CategoryChipAdapter
        chips = CategoryChipAdapter(a, p.tabs.mapIndexed { i, n ->
            CategoryItem(i.toLong(), n, i == chipIndex[0])
        }) { item ->
            chipIndex[0] = item.id.toInt()
            chips.setItems(p.tabs.mapIndexed { i, n -> CategoryItem(i.toLong(), n, i == chipIndex[0]) })
            chipBridge.notifyDataSetChanged()
            rebuild()
        }
        chipBridge = RvBridge(chips)
        root.findViewById<RecyclerView>(R.id.xiaoFenLeiId)?.let {
            it.layoutManager = LinearLayoutManager(a, LinearLayoutManager.HORIZONTAL, false)
            it.adapter = chipBridge
        }

        // 点击标签切模式
        histLabel?.isClickable = true
        favLabel?.isClickable = true
        histLabel?.setOnClickListener { mode[0] = 0; rebuild() }
        favLabel?.setOnClickListener { mode[0] = 1; rebuild() }

        pager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // A swipe only updates chipIndex and the chips. rebuild() is not called, but a
                // later mode switch reopens on the page that was swiped to.
                chipIndex[0] = position
                chips.setItems(p.tabs.mapIndexed { i, n -> CategoryItem(i.toLong(), n, i == position) })
                chipBridge.notifyDataSetChanged()
            }
        })

        rebuild()
    }

    // ===== 搜索 =====

    private fun loadSearch(a: Context): SearchPayload {
        val repo: BookRepository = ServiceLocator.books(a)
        val keyword = PageArgs.keyword.trim()
        // 无关键词时用热门书代替搜索结果
        val results = if (keyword.isEmpty()) repo.hotSync(20) else repo.searchSync(keyword)
        val hotWords = repo.hotSync(10).map { it.title }
        return SearchPayload(keyword, results, hotWords, SearchHistory.read(a))
    }

    private fun applySearch(a: Activity, root: View, data: Any?) {
        val p = data as SearchPayload
        val input = root.findViewById<EditText>(R.id.editTextId)
        if (p.keyword.isNotEmpty()) input?.setText(p.keyword)

        renderSearchResult(a, root, p.results)
        renderSearchSide(a, root, p.hotWords, p.history)

        // 搜索按钮
        root.findViewById<View>(R.id.souSuoId)?.setOnClickListener {
            applySearchSubmit(input, a, root)
        }
        // 输入框回车
        input?.setOnEditorActionListener { _, _, _ ->
            applySearchSubmit(input, a, root); true
        }
        // 听书/看书 分类按钮：提交当前词
        root.findViewById<View>(R.id.tingShuSouSuoId)?.setOnClickListener { applySearchSubmit(input, a, root) }
        root.findViewById<View>(R.id.kanShuSouSuoId)?.setOnClickListener { applySearchSubmit(input, a, root) }
    }

    private fun applySearchSubmit(input: EditText?, a: Activity, root: View) {
        val kw = input?.text?.toString()?.trim().orEmpty()
        if (kw.isEmpty()) { Toast.makeText(a, "请输入关键词", Toast.LENGTH_SHORT).show(); return }
        SearchHistory.push(a, kw)
        // 本地书架搜索（异步、页面存活守卫）
        Thread {
            // A failed local search is treated as no results, so it also shows the "not found"
            // toast.
            val rows = runCatching { ServiceLocator.books(a).searchSync(kw) }.getOrDefault(emptyList())
            val hist = SearchHistory.read(a)
            a.runOnUiThread {
                // The background search can finish after the activity is closing, so the UI update
                // is dropped in that case.
                if (a.isFinishing) return@runOnUiThread
                renderSearchResult(a, root, rows)
                // After a submit the hot-word list is cleared and only the history is refreshed.
                renderSearchSide(a, root, emptyList(), hist)
                if (rows.isEmpty()) Toast.makeText(a, "没有找到「$kw」", Toast.LENGTH_SHORT).show()
            }
        }.start()
        // 同时远端搜索
        searchRemote(a, root, kw)
    }

    private fun renderSearchResult(a: Activity, root: View, rows: List<BookEntity>) {
        // 远端历史记录优先（"继续 · xxx"），再拼本地书架命中
        val recents = RemoteRecents.list(a)
        val recentRows = recents.mapIndexed { i, r ->
            BookItem(-1000L - i.toLong(), "继续 · ${r.book.name}", r.book.sourceName, null,
                     author = r.label().removePrefix("${r.book.name} · "),
                     recentLabel = r.label())
        }
        root.findViewById<ListView>(R.id.searchItemListId)?.let { lv ->
            lv.adapter = BookListAdapter(a, recentRows + rows.map { DataMap.toBookItem(it) }, isLocal = true,
                remoteRecentClick = { item ->
                    val rec = recents.firstOrNull { it.label() == item.recentLabel }
                    if (rec != null) {
                        RemoteBookStore.set(a, rec.book)
                        RemoteBookStore.setChapters(a, rec.chapters, rec.chapterIndex)
                        if (rec.isAudio()) RemoteBookStore.setAudio(a, rec.audioTracks, rec.audioTrackIndex)
                        PageAction.from(a).intentTo(
                            if (rec.isAudio()) PageAction.PAGE_PLAYER else PageAction.PAGE_READER)
                    }
                })
        }
        // 有结果：显示"搜索列表"，隐藏热词/历史；无结果：反之
        val hasResult = rows.isNotEmpty()
        root.findViewById<View>(R.id.souSuoLieBiaoId)?.visibility = if (hasResult) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.searchNameListId)?.visibility = if (hasResult) View.GONE else View.VISIBLE
        root.findViewById<View>(R.id.souSuoLiShiId)?.visibility = if (hasResult) View.GONE else View.VISIBLE
    }

    private fun renderSearchSide(a: Activity, root: View, hot: List<String>, history: List<String>) {
        // 推荐词
        root.findViewById<ListView>(R.id.searchNameListId)?.let { lv ->
            lv.adapter = SimpleTextAdapter(a, hot.mapIndexed { i, t -> TextItem(i, t) },
                R.layout.adapter_search_name) { item ->
                root.findViewById<EditText>(R.id.editTextId)?.setText(item.label)
                // Reuses the search button's handler, so the chosen word is validated and pushed
                // to history like typed input.
                root.findViewById<View>(R.id.souSuoId)?.performClick()
            }
        }
        // 历史
        root.findViewById<ListView>(R.id.souSuoLiShiListId)?.let { lv ->
            lv.adapter = SimpleTextAdapter(a, history.mapIndexed { i, t -> TextItem(i, t) },
                R.layout.adapter_search_lishi) { item ->
                root.findViewById<EditText>(R.id.editTextId)?.setText(item.label)
                root.findViewById<View>(R.id.souSuoId)?.performClick()
            }
        }
    }

}
