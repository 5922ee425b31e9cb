/*
 * Lays out the normalized chapter text with TextPaginator into one text layout cut into pages. It
 * draws either the current page (horizontal mode) or a pixel-scrolled window of the layout (other
 * modes), inside a content rectangle between a title band and a footer. The reading position lives
 * as a character offset: each repaginate, whether from new content, settings, a title band change
 * or a size change, maps that offset back to a page through pageOfChar. In vertical mode
 * currentPage is derived from verticalScrollY by syncPageToScroll, so the page number, percent and
 * kept offset all follow the scroll. Touches pass through a GestureDetector for taps, flings and
 * drags, while onTouchEvent settles horizontal drags on release and reports to Listener.
 */
package cn.ms.pages.replica.feature.reader

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.max

/**
 * 精准分页阅读视图：用 StaticLayout + Canvas 绘制正文，实现字符级精准分页。
 *
 * ◆ 阅读方式（settings.pageMode）：
 *  - 2：左右翻页，左右拖拽/甩动或点击屏幕两侧切页
 *  - 1：滚动阅读，上下连续滚动，点击两侧按一屏高度滚动
 *
 * ❖ 其他：
 *  - 正文上方绘制章节标题，底部绘制页码/百分比与进度细条
 *  - 提供页码/百分比指示文字接口
 *  - 边界回调（onReachStart / onReachEnd）
 *  - 字体/边距/行距/主题实时生效，改动后立刻重排并保留阅读位置
 *
 * 字符位置为最小存储单位：改字体字号后仍按字符偏移定位。
 */
class PagedReaderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Every callback has an empty default, so an implementer overrides only what it needs;
     * onPageChanged fires after each repaginate and each scroll step, not only when the page index
     * changes.
     */
    interface Listener {
        fun onPageChanged(page: Int, pageCount: Int, percent: Float) {}
        fun onReachStart() {}
        fun onReachEnd() {}
        fun onCenterTap() {}
    }

    /**
     * Read from the display metrics on every access instead of being cached.
     */
    private val density: Float get() = resources.displayMetrics.density

    // 画笔（实际文字大小/颜色在 applySettingsToPaint 中由设置同步）
    private val textPaint: TextPaint = TextPaginator.newPaint(20f * density, 0xFF171616.toInt())
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 11f * density
        textAlign = Paint.Align.RIGHT
    }
    private val chapterTitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 12f * density
        textAlign = Paint.Align.LEFT
    }

    // 数据
    private var rawText: String = ""
    /**
     * Pagination, drawing and bodyText all read this normalized copy.
     */
    private var normalizedText: String = ""
    var chapterTitle: String = ""
        set(value) {
            // Showing or dropping the title band changes the content height, so the pages are cut
            // again.
            val bandChanged = field.isEmpty() != value.isEmpty()
            field = value
            if (bandChanged) repaginateKeepingPosition() else invalidate()
        }

    // 设置（setter 自动应用 + 重排）
    var settings: ReaderSettings = ReaderSettings()
        set(value) {
            val newValue = value.clamped()
            // Captured before the field changes, since currentCharOffset is read from the old
            // layout still held in paged.
            val keepChar = currentCharOffset
            val modeChanged = newValue.pageMode != field.pageMode
            field = newValue
            applySettingsToPaint()
            // 保留阅读位置重排；切换阅读方式时按页起始位置重新定位滚动
            repaginate(keepCharOffset = keepChar, resetToStart = false, preserveScroll = !modeChanged)
            invalidate()
        }

    // 分页/滚动状态
    private var paged: TextPaginator.Paged? = null
    /**
     * Index into paged's pages; in vertical mode it is recomputed from the scroll position rather
     * than set directly.
     */
    var currentPage: Int = 0
        private set
    var verticalScrollY: Int = 0
        private set
    /**
     * Layout height minus content height, floored at 0; for example a 5000 px layout in a 1200 px
     * content area gives 3800.
     */
    private var maxVerticalScroll: Int = 0

    // 手势
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var isDragging = false
    /**
     * Eight dp, never below 8 px; at density 2.75 this is 22 px.
     */
    private val touchSlop = (8f * density).toInt().coerceAtLeast(8)
    /**
     * Added to the x translation in onDraw so the page follows the finger; reset to 0 once a
     * release or fling decides the turn.
     */
    private var dragOffsetX = 0f          // 横向拖拽实时偏移
    private var animating = false

    private val scroller = DecelerateInterpolator()
    /**
     * Shared by repaginate, onDraw and the vertical step methods, which use whatever size was last
     * computed.
     */
    private val contentRect = Rect()
    var listener: Listener? = null

    /**
     * Replaces the placeholder size and colour given to textPaint with the values from the default
     * settings.
     */
    init {
        isFocusable = true
        isClickable = true
        applySettingsToPaint()
    }

    val pageCount: Int get() = paged?.pageCount ?: 0
    val currentPercent: Float get() = paged?.percentOfPage(currentPage) ?: 0f
    /**
     * The reading position is kept at page-start granularity, so repeated repaginations settle on
     * the first character of a page.
     */
    val currentCharOffset: Int get() = paged?.pageAt(currentPage)?.startChar ?: 0

    /** 设置正文内容 + 可选的章节标题，从 startCharOffset 所在位置开始显示 */
    fun setContent(content: String, chapterTitle: String = "", startCharOffset: Int = 0) {
        // The title setter may already repaginate with the previous text; the explicit repaginate
        // below replaces that result.
        this.chapterTitle = chapterTitle
        this.rawText = content
        this.normalizedText = TextPaginator.normalize(content)
        currentPage = 0
        verticalScrollY = 0
        // If the view has no size yet, paged stays null, and the later onSizeChanged repaginate
        // starts from offset 0.
        repaginate(keepCharOffset = startCharOffset, resetToStart = false, preserveScroll = false)
        invalidate()
    }

    fun setContentByPercent(content: String, chapterTitle: String = "", percent: Float) {
        this.chapterTitle = chapterTitle
        this.rawText = content
        this.normalizedText = TextPaginator.normalize(content)
        currentPage = 0
        verticalScrollY = 0
        // resetToStart puts the page at 0 first, then gotoPercent picks the real page or scroll;
        // it does nothing while paged is null.
        repaginate(keepCharOffset = 0, resetToStart = true, preserveScroll = false)
        gotoPercent(percent)
    }

    fun clear() {
        rawText = ""
        normalizedText = ""
        chapterTitle = ""
        paged = null
        currentPage = 0
        verticalScrollY = 0
        maxVerticalScroll = 0
        invalidate()
    }

    /** 当前章节正文（已规范化） */
    fun bodyText(): String = normalizedText

    fun nextPage(): Boolean {
        val p = paged ?: return false

        if (settings.pageMode == ReaderSettings.PAGE_MODE_VERTICAL) {
            // 滚动阅读：按一屏高度下滚，已到底时回调 onReachEnd
            val step = contentRect.height()
            val target = verticalScrollY + step
            // The check uses the current position, not the target, so the step that reaches the
            // bottom returns true and only the next call reports onReachEnd.
            if (verticalScrollY >= maxVerticalScroll) {
                listener?.onReachEnd()
                return false
            }
            animateVerticalTo(target)
            return true
        }

        // The last valid index is pageCount - 1.
        if (currentPage >= p.pageCount - 1) {
            listener?.onReachEnd()
            return false
        }

        currentPage++
        notifyPageChanged()
        invalidate()
        return true
    }

    /**
     * Needs no paged check: with no content, both scroll and page are 0, so the call reports
     * onReachStart.
     */
    fun prevPage(): Boolean {
        // 滚动阅读：按一屏高度上滚，已到顶时回调 onReachStart
        if (settings.pageMode == ReaderSettings.PAGE_MODE_VERTICAL) {
            val step = contentRect.height()
            val target = verticalScrollY - step
            if (verticalScrollY <= 0) {
                listener?.onReachStart()
                return false
            }
            animateVerticalTo(target)
            return true
        }

        if (currentPage <= 0) {
            listener?.onReachStart()
            return false
        }

        currentPage--
        notifyPageChanged()
        invalidate()
        return true
    }

    /** 跳到指定百分比（0~1） */
    fun gotoPercent(percent: Float) {
        val p = paged ?: return
        if (settings.pageMode == ReaderSettings.PAGE_MODE_VERTICAL) {
            // Percent is clamped to 0..1; 0.5 with maxVerticalScroll 3800 scrolls to 1900.
            verticalScrollY = (maxVerticalScroll * percent.coerceIn(0f, 1f)).toInt()
            syncPageToScroll()
            invalidate()
            notifyPageChanged()
            return
        }
        // In page mode the listener is notified only when the page actually changes.
        val target = p.pageOfPercent(percent)
        if (target != currentPage) {
            currentPage = target
            notifyPageChanged()
            invalidate()
        }
    }

    /** 跳到指定字符偏移 */
    fun gotoCharOffset(offset: Int) {
        val p = paged ?: return
        if (settings.pageMode == ReaderSettings.PAGE_MODE_VERTICAL) {
            val line = p.layout.getLineForOffset(offset.coerceIn(0, p.text.length))
            // Puts the target line a third of the way down the viewport: a line top of 2400 with a
            // 1200 px content area gives 2000, clamped to the scroll range.
            verticalScrollY = (p.layout.getLineTop(line) - contentRect.height() / 3)
                .coerceIn(0, maxVerticalScroll)
            // Taken from the offset itself rather than from syncPageToScroll, so it can differ
            // from the page of the viewport's top line.
            currentPage = p.pageOfChar(offset)
            invalidate()
            notifyPageChanged()
            return
        }
        val target = p.pageOfChar(offset)
        if (target != currentPage) {
            currentPage = target
            notifyPageChanged()
            invalidate()
        }
    }

    /** 重排并保持当前阅读位置 */
    fun repaginateKeepingPosition() {
        repaginate(keepCharOffset = currentCharOffset, resetToStart = false, preserveScroll = true)
        invalidate()
    }

    // 百分比文字（如 "25%"）
    fun percentText(): String {
        // Truncates toward zero, so 0.257 shows as 25%.
        return "${(currentPercent * 100).toInt()}%"
    }

    fun pageIndicatorText(): String {
        // For example page index 2 of 12 at 25% gives "3/12  25%".
        return if (pageCount <= 0) "" else "${currentPage + 1}/${pageCount}  ${percentText()}"
    }

    /** 应用字号/颜色等到画笔 */
    private fun applySettingsToPaint() {
        val theme = ReaderTheme.of(settings.backgroundIndex)
        // For example 18 sp at a scaled density of 3.0 gives 54 px.
        textPaint.textSize = settings.fontSizeSp * scaledDensityCompat()
        textPaint.color = theme.text
        indicatorPaint.color = theme.secondaryText
        chapterTitlePaint.color = theme.secondaryText
    }

    private fun scaledDensityCompat(): Float {
        // 模拟 sp 大小，用 displayMetrics.scaledDensity（系统字体缩放也生效）
        return resources.displayMetrics.scaledDensity
    }

    /** 计算正文可用矩形（应用 padding + 标题区高度 + 底部指示区高度） */
    private fun computeContentRect(): Rect {
        val padH = (settings.horizontalPaddingDp * density).toInt()
        val padV = (settings.verticalPaddingDp * density).toInt()
        // The band is 1.8 times the title text size: 12 dp at density 3 is 36 px, giving a 64 px
        // band.
        val titleH = if (chapterTitle.isEmpty()) 0 else (chapterTitlePaint.textSize * 1.8f).toInt()
        // The footer is 2.4 times the indicator size: 33 px gives 79 px.
        val footerH = (indicatorPaint.textSize * 2.4f).toInt()
        return Rect(
            paddingLeft + padH,
            paddingTop + padV + titleH,
            width - padH - paddingRight,
            height - padV - paddingBottom - footerH
        ).apply {
            // 宽高至少保留 1 像素
            if (right <= left) right = left + 1
            // The minimum of 1 px keeps the paginator from getting a zero or negative area.
            if (bottom <= top) bottom = top + 1
        }
    }

    private fun repaginate(keepCharOffset: Int, resetToStart: Boolean, preserveScroll: Boolean) {
        // Without a size or text there is nothing to lay out, so paged is cleared and drawing and
        // navigation do nothing; verticalScrollY is left as it was.
        if (width <= 0 || height <= 0 || normalizedText.isEmpty()) {
            paged = null
            currentPage = 0
            maxVerticalScroll = 0
            return
        }
        contentRect.set(computeContentRect())
        // Extra spacing in pixels from the multiplier: 18 sp × 3.0 × (1.5 − 1) gives 27 px, and
        // multipliers below 1 add nothing.
        val lineSpacingExtra = settings.fontSizeSp * scaledDensityCompat() *
                (settings.lineSpacingMult - 1f).coerceAtLeast(0f)
        val result = TextPaginator.paginate(
            normalizedText,
            contentRect.width(),
            contentRect.height(),
            textPaint,
            lineSpacingExtra
        )
        paged = result
        maxVerticalScroll = max(0, result.layout.height - contentRect.height())

        // resetToStart ignores keepCharOffset entirely.
        currentPage = if (resetToStart) 0 else result.pageOfChar(keepCharOffset)
        if (settings.pageMode == ReaderSettings.PAGE_MODE_VERTICAL) {
            // 滚动阅读：按页起始位置换算到滚动像素
            if (!preserveScroll) {
                val pageStartLine = result.pageAt(currentPage).startLine
                verticalScrollY = result.layout.getLineTop(pageStartLine)
                    .coerceIn(0, maxVerticalScroll)
            } else {
                // The old pixel offset is kept, clamped to the new range, while currentPage came
                // from the character offset, so the two can point at different text until the next
                // scroll sync.
                verticalScrollY = verticalScrollY.coerceIn(0, maxVerticalScroll)
            }
        } else {
            verticalScrollY = 0
        }
        // Notifies even when neither page nor scroll changed.
        notifyPageChanged()
    }

    private fun notifyPageChanged() {
        listener?.onPageChanged(currentPage, pageCount, currentPercent)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The first call comes when the view is first measured, which turns the content set
        // earlier into pages.
        if (w != oldw || h != oldh) {
            // View 尺寸确定后第一次/变化后重排
            repaginate(currentCharOffset, resetToStart = false, preserveScroll = true)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val theme = ReaderTheme.of(settings.backgroundIndex)
        canvas.drawColor(theme.background)

        // The background is painted even when there is nothing to show.
        val p = paged ?: return
        if (p.text.isEmpty()) return

        contentRect.set(computeContentRect())

        // 1) 章节标题（固定在内容区上方）
        if (chapterTitle.isNotEmpty()) {
            canvas.drawText(
                chapterTitle,
                contentRect.left.toFloat(),
                contentRect.top - chapterTitlePaint.textSize * 0.6f,
                chapterTitlePaint
            )
        }

        // 2) 正文（裁切到内容区，按当前页或滚动位置平移）
        canvas.save()
        // The clip hides lines of the following page that would spill below the content bottom.
        canvas.clipRect(contentRect)

        // Any mode other than horizontal draws by scroll pixels.
        val translate = if (settings.pageMode == ReaderSettings.PAGE_MODE_HORIZONTAL) {
            // 整屏翻页：平移到当前页起始行
            val pageStartLine = p.pageAt(currentPage).startLine
            -p.layout.getLineTop(pageStartLine).toFloat()
        } else {
            // 滚动阅读：按像素滚动
            -verticalScrollY.toFloat()
        }
        canvas.translate(contentRect.left + dragOffsetX, contentRect.top + translate)
        p.layout.draw(canvas)
        canvas.restore()

        // 3) 底部指示（页码 / 百分比）
        val text = pageIndicatorText()
        if (text.isNotEmpty()) {
            canvas.drawText(
                text,
                (width - paddingRight).toFloat() - settings.horizontalPaddingDp * density,
                (height - paddingBottom).toFloat() - indicatorPaint.textSize * 0.6f,
                indicatorPaint
            )
        }

        // 4) 进度细条（底部薄条）
        val railY = height - paddingBottom - 1f
        val railLeft = contentRect.left.toFloat()
        val railRight = contentRect.right.toFloat()
        val railPaint = indicatorPaint
        val oldAlpha = railPaint.alpha
        // The full-width track uses alpha 60 of 255. The alpha is then restored for the filled
        // part and for the indicator text, which uses the same paint; a percent of 0.25 over 900
        // px fills 225 px.
        railPaint.alpha = 60
        canvas.drawRect(railLeft, railY - 2f, railRight, railY, railPaint)
        railPaint.alpha = oldAlpha
        canvas.drawRect(railLeft, railY - 2f, railLeft + (railRight - railLeft) * currentPercent, railY, railPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The detector sees each event first, so its tap, fling and scroll callbacks run before
        // the release handling below.
        gestureDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchX = event.x; lastTouchY = event.y; isDragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - lastTouchX
                val dy = event.y - lastTouchY
                if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) isDragging = true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (settings.pageMode == ReaderSettings.PAGE_MODE_HORIZONTAL) {
                    // A sixth of the width: on a 1080 px view the drag must pass 180 px.
                    val threshold = width / 6f
                    when {
                        // A negative offset means the finger moved left, which turns to the next
                        // page.
                        dragOffsetX < -threshold -> { dragOffsetX = 0f; nextPage() }
                        dragOffsetX > threshold -> { dragOffsetX = 0f; prevPage() }
                        else -> { dragOffsetX = 0f }
                    }
                    invalidate()
                }
                isDragging = false
            }
        }
        // Always consumes the event so the whole gesture keeps arriving here.
        return true
    }

    /**
     * Initialized after init, which is safe because it is only used once touches arrive.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // 阻止父容器拦截后续触摸事件
            parent?.requestDisallowInterceptTouchEvent(true)
            return true
        }
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // The view is split into thirds: on 1080 px, x below 360 goes back and x above 720
            // goes forward; in vertical mode these scroll by one screen.
            val third = width / 3
            when {
                e.x < third -> prevPage()
                e.x > width - third -> nextPage()
                else -> listener?.onCenterTap()
            }
            return true
        }
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // 260 dp per second, measured against the axis that matches the mode.
            val threshold = 260f * density
            if (settings.pageMode == ReaderSettings.PAGE_MODE_HORIZONTAL) {
                // 左右翻页：按水平方向速度翻页
                if (Math.abs(velocityX) < threshold) return false
                // 已在此翻页，清掉拖拽偏移，避免抬手时再翻一页
                dragOffsetX = 0f
                if (velocityX < 0) nextPage() else prevPage()
                return true
            }
            // 其他方式：竖直方向 fling 滚动一段
            if (Math.abs(velocityY) < threshold) return false
            // Negated so an upward fling, which has a negative velocityY, scrolls toward the end.
            flingVertical(-velocityY)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (settings.pageMode == ReaderSettings.PAGE_MODE_HORIZONTAL) {
                // 左右翻页：累积横向拖拽偏移
                dragOffsetX -= distanceX
                invalidate()
            } else {
                // distanceY is positive when the finger moves up, which scrolls the text forward.
                scrollVerticalBy(distanceY.toInt())
            }
            return true
        }

        /** 长按与点击中间区域一样回调 onCenterTap */
        override fun onLongPress(e: MotionEvent) {
            listener?.onCenterTap()
        }
    })

    private fun scrollVerticalBy(dy: Int) {
        verticalScrollY = (verticalScrollY + dy).coerceIn(0, maxVerticalScroll)
        syncPageToScroll()
        invalidate()
        notifyPageChanged()
    }

    // 按速度方向滚动 0.8 屏
    private fun flingVertical(velocity: Float) {
        // Moves 0.8 of the content height in the direction of the sign: 1200 px gives 960 px.
        val step = (contentRect.height() * 0.8f * (if (velocity > 0f) 1f else -1f)).toInt()
        animateVerticalTo(verticalScrollY + step)
    }

    /**
     * 当前纵向滚动百分比（0~1）。
     */
    fun verticalPercent(): Float {
        if (maxVerticalScroll <= 0) return 0f
        return verticalScrollY.toFloat() / maxVerticalScroll.toFloat()
    }

    /** 是否已处于「末页/滚动底部」 */
    fun isAtEnd(): Boolean {
        return if (settings.pageMode == ReaderSettings.PAGE_MODE_VERTICAL) {
            // A 2 px tolerance counts a scroll just short of the bottom as the end.
            verticalScrollY >= maxVerticalScroll - 2 // 滚动阅读：到底
        } else {
            pageCount > 0 && currentPage >= pageCount - 1 // 翻页方式：到末页
        }
    }

    /** 当前页的文字 */
    fun currentPageText(): String {
        val p = paged ?: return ""
        val page = p.pageAt(currentPage)
        // Both ends are clamped to the text length so the substring call stays in range.
        return p.text.substring(
            page.startChar.coerceIn(0, p.text.length),
            page.endChar.coerceIn(0, p.text.length)
        )
    }

    private fun animateVerticalTo(target: Int) {
        // The position is set at once, clamped; the page, the redraw and the listener then follow.
        verticalScrollY = target.coerceIn(0, maxVerticalScroll)
        syncPageToScroll()
        invalidate()
        notifyPageChanged()
    }

    /** 滚动阅读：当前页跟随视口顶行所在的页，百分比、页码、进度条和保留的阅读位置都由它而来。 */
    private fun syncPageToScroll() {
        val p = paged ?: return
        // Finds the line at the scroll position, takes its first character and then the page
        // holding it.
        currentPage = p.pageOfChar(p.layout.getLineStart(p.layout.getLineForVertical(verticalScrollY)))
    }

    fun previewFontSize(sp: Int) {
        // Read before the settings change, because the setter keeps vertical scroll in pixels, and
        // gotoCharOffset then moves the viewport back to this text.
        val keep = currentCharOffset
        settings = settings.copy(fontSizeSp = sp.coerceIn(ReaderSettings.MIN_FONT_SP, ReaderSettings.MAX_FONT_SP))
        gotoCharOffset(keep)
    }
}
