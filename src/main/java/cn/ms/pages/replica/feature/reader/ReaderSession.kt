/*
 * Runs one reading session for a book: on IO it loads the book, its catalog and any saved progress
 * from BookStore, gives chapter text to an attached PagedReaderView, and turns the view's page
 * events into progress callbacks, chapter jumps and progress saves. openBook fills catalog and
 * must come first; open and the reach-end and reach-start handlers go through the same
 * loadChapter. Each new load cancels the previous loadJob. Each save cancels the previous saveJob.
 */
package cn.ms.pages.replica.feature.reader

import cn.ms.pages.replica.feature.BookStore
import cn.ms.pages.replica.feature.ReaderChapter
import cn.ms.pages.replica.feature.ReaderChapterMeta
import cn.ms.pages.replica.feature.ReaderProgress
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * View 无关的阅读会话。
 *
 * 职责：
 *  - 从 [BookStore] 读书、分章、读写进度；
 *  - 把章节内容喂给传入的 [PagedReaderView]；
 *  - 在"页滑动越过章头/章尾"时自动跳下一章/上一章；
 *  - 在页码变化时回调进度，进入章节或读完时保存阅读进度到 store。
 *
 * 生命周期要点：
 *  1. 协程运行在构造时传入的 [CoroutineScope] 中，默认是 `Dispatchers.Main.immediate + SupervisorJob()`。
 *  2. [close] 解除 view 绑定并取消该 scope。
 */
class ReaderSession(
    private val store: BookStore,
    private val bookId: Long,
    /** 会话协程作用域；[close] 时会被取消 */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
) {

    /** 给宿主 UI 的回调（页码 / 章节 / 书信息 / 错误） */
    interface Callback {
        /** 页面/章节状态变化 */
        fun onProgress(chapterIndex: Int, charOffset: Int, percentInChapter: Float, percentInBook: Float) {}
        /** 章节内容加载完毕，已渲染 */
        fun onChapterLoaded(index: Int, title: String, chapterCount: Int) {}
        /** 书信息加载完毕 */
        fun onBookLoaded(title: String, author: String) {}
        /** 出错 */
        fun onError(message: String) {}
        /** 读完整本 */
        fun onBookFinished() {}
    }

    /**
     * A null callback makes every event below do nothing, with no error.
     */
    var callback: Callback? = null

    /** 当前章节信息 */
    var currentChapter: ReaderChapter? = null
        /**
         * Only loadChapter sets this, and only after the store returns the chapter.
         */
        private set
    /** 当前章节索引 */
    var currentIndex: Int = 0
        private set
    /**
     * This stays empty until openBook has loaded it, so lastIndex is -1 before then.
     */
    var catalog: List<ReaderChapterMeta> = emptyList()
        private set
    var bookTitle: String = ""; private set
    var bookAuthor: String = ""; private set
    /**
     * This is set true only when the end of the last chapter is reached, and any later successful
     * chapter load resets it.
     */
    var finished: Boolean = false; private set

    /** 最近一次加载章节时请求的字符偏移 */
    private var pendingOffset: Int = 0

    /** 当前 view 引用，仅供 attach 期间使用 */
    private var view: PagedReaderView? = null

    /** attach 时传入的外部监听器 */
    private var listener: PagedReaderView.Listener? = null

    /** 排版设置与主题；变更时同步到 view */
    var settings: ReaderSettings = ReaderSettings()
        set(value) {
            // Before attach this only stores the value; attach then copies it into the view.
            field = value; view?.settings = value
        }

    // 加载与保存进度的 job 分别管理
    private var loadJob: Job? = null
    /**
     * Only the newest progress write stays pending, because flushProgress cancels the older one.
     */
    private var saveJob: Job? = null

    /**
     * 绑定一个 view；事件回流到 listener（页变、进入首尾等）。
     * 会自动把页码变化、到底/到头转成进度更新回调。
     */
    fun attach(view: PagedReaderView, listener: PagedReaderView.Listener? = null) {
        this.view = view
        this.listener = listener
        view.settings = settings
        // Listener methods not overridden here go straight to the caller's listener, or to
        // NoopListener if there is none. The overridden ones call the caller's listener first and
        // then run session logic.
        view.listener = object : PagedReaderView.Listener by (listener ?: NoopListener) {
            override fun onPageChanged(page: Int, pageCount: Int, percent: Float) {
                listener?.onPageChanged(page, pageCount, percent)
                reportProgress()
            }

            override fun onReachEnd() {
                listener?.onReachEnd()
                // For example, with 5 chapters lastIndex is 4: reaching the end of chapters 0 to 3
                // opens the next one, and reaching the end of chapter 4 marks the book finished.
                if (currentIndex < catalog.lastIndex) {
                    // 跳到下一章首页
                    open(currentIndex + 1, 0)
                } else {
                    finished = true
                    callback?.onBookFinished()
                    // The position is written at once instead of waiting for a later page or
                    // chapter change.
                    flushProgress() // 读完立刻刷盘
                }
            }

            override fun onReachStart() {
                listener?.onReachStart()
                // At chapter 0, reaching the start only tells the caller's listener.
                if (currentIndex > 0) {
                    // 跳到上一章末尾
                    open(currentIndex - 1, Int.MAX_VALUE)
                }
            }
        }
    }

    fun detach() {
        // This stops the view from calling into the session. The stored listener and the loaded
        // chapter stay set, so attach can bind a view again.
        view?.listener = null
        view = null
    }

    /**
     * 退出会话：解除 view 绑定并取消会话 scope 中的协程。
     */
    fun close() {
        detach()
        scope.cancel()
    }

    /**
     * 冷启动打开一本书：从 store 拿目录与进度，渲染当前章节。
     */
    fun openBook(startChapter: Int = -1, startOffset: Int = 0) {
        // A fast second call drops the first load, so two loads can't finish out of order.
        loadJob?.cancel()
        loadJob = scope.launch {
            try {
                val book = withContext(Dispatchers.IO) { store.findBook(bookId) }
                // return@launch ends the load here, and catalog and the current chapter are left
                // unchanged.
                if (book == null) { callback?.onError("书不存在（bookId=$bookId）"); return@launch }
                bookTitle = book.title
                bookAuthor = book.author
                callback?.onBookLoaded(book.title, book.author)

                catalog = withContext(Dispatchers.IO) { store.catalog(bookId) }
                if (catalog.isEmpty()) { callback?.onError("这本书还没有章节，先导入正文"); return@launch }

                val p = withContext(Dispatchers.IO) { store.progress(bookId) }
                // An explicit startChapter wins over saved progress, and each is clamped into the
                // catalog. For example, with 10 chapters, startChapter 15 becomes 9.
                val idx = when {
                    startChapter >= 0 -> startChapter.coerceIn(0, catalog.lastIndex)
                    p != null -> p.chapterIndex.coerceIn(0, catalog.lastIndex)
                    else -> 0
                }
                val off = when {
                    // The offset comes from the same source as the chapter, so startOffset is
                    // ignored when startChapter is negative.
                    startChapter >= 0 -> startOffset
                    p != null -> p.charOffset
                    else -> 0
                }
                loadChapter(idx, off)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled and is not reported
                // through onError.
                throw e   // 被新的打开请求取消，不是失败
            } catch (e: Exception) {
                callback?.onError("打开失败：${e.message}")
            }
        }
    }

    /** 跳转到指定章节 */
    fun open(chapterIndex: Int, charOffset: Int = 0) {
        loadJob?.cancel()
        loadJob = scope.launch { loadChapter(chapterIndex, charOffset) }
    }

    private suspend fun loadChapter(chapterIndex: Int, charOffset: Int) {
        // coerceAtLeast(0) keeps the range valid when catalog is empty, because coerceIn(0, -1)
        // would throw.
        val safe = chapterIndex.coerceIn(0, catalog.lastIndex.coerceAtLeast(0))
        val ch = withContext(Dispatchers.IO) { store.chapter(bookId, safe) }
        // When the read fails, the current chapter, index and finished flag keep their old values.
        if (ch == null) { callback?.onError("第 ${safe + 1} 章读不出来"); return }
        currentChapter = ch
        currentIndex = safe
        pendingOffset = charOffset
        finished = false
        val v = view
        if (v != null) {
            // charOffset==MAX 表示从下一章回退，定位到本章末尾
            if (charOffset == Int.MAX_VALUE) {
                // The MAX_VALUE marker is not given to the view as the offset; half of it is
                // passed, and then the view is sent to 100%.
                v.setContent(ch.content, ch.title, Int.MAX_VALUE / 2)
                v.gotoPercent(1f)
            } else {
                v.setContent(ch.content, ch.title, charOffset)
            }
        }
        callback?.onChapterLoaded(safe, ch.title, catalog.size)
        reportProgress()
        // Every successful chapter load saves progress, including loads that jump to a neighboring
        // chapter.
        saveProgressNow()
    }

    /** 当前阅读进度百分比（0..1）：全书位置 */
    fun percentInBook(): Float {
        val total = catalog.size
        if (total <= 0) return 0f
        val pageInChapter = view?.currentPercent ?: 0f
        // For example, with 10 chapters, index 3 and the view at 0.5, the result is 3.5 / 10 =
        // 0.35. With no view, only whole chapters count.
        return ((currentIndex + pageInChapter) / total).coerceIn(0f, 1f)
    }

    private fun reportProgress() {
        // With no view attached, no progress is reported.
        val v = view ?: return
        callback?.onProgress(currentIndex, v.currentCharOffset, v.currentPercent, percentInBook())
    }

    /**
     * 根据当前 view 状态写入进度。
     */
    fun flushProgress() {
        val v = view ?: return
        val ch = currentChapter ?: return
        // The offset is read from the view's current position, not from pendingOffset. The last
        // argument is always 0L.
        val p = ReaderProgress(bookId, ch.id, currentIndex, v.currentCharOffset, 0L)
        // 取消尚未完成的上一次保存
        saveJob?.cancel()
        saveJob = scope.launch {
            try {
                withContext(Dispatchers.IO) { store.saveProgress(p) }
            } catch (e: Exception) { /* 进度写失败不打断阅读 */ }
        }
    }

    private fun saveProgressNow() {
        // 进入章节后立刻保存一次进度
        flushProgress()
    }

    /** 从 store 读取已保存的进度 */
    suspend fun lastProgress(): ReaderProgress? = withContext(Dispatchers.IO) { store.progress(bookId) }

    /** 调节字号（sp） */
    fun setFontSize(sp: Int) {
        // The view gets a preview first; the settings assignment below then sends the full
        // settings to it.
        view?.previewFontSize(sp)
        settings = settings.copy(fontSizeSp = sp)
        reportProgress()
    }

    /** 调行距倍数 */
    fun setLineSpacing(mult: Float) {
        settings = settings.copy(lineSpacingMult = mult)
        reportProgress()
    }

    /** 切换背景主题 */
    fun setBackground(index: Int) {
        // The index is passed through ReaderTheme.normalize. Unlike the other setters, this one
        // does not report progress.
        settings = settings.copy(backgroundIndex = ReaderTheme.normalize(index))
    }

    /** 切换翻页模式 */
    fun setPageMode(mode: Int) {
        settings = settings.copy(pageMode = mode)
        reportProgress()
    }

    /** 空监听器；listener 为 null 时作为委托对象 */
    private object NoopListener : PagedReaderView.Listener
}
