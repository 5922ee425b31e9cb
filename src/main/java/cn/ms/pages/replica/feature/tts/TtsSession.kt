/*
 * Drives text-to-speech over the reader's current chapter. start() splits the chapter text into
 * sentences with character ranges, picks the sentence at the view's visible offset, applies the
 * saved speed and pitch, and hands the text to the engine. Engine events return through the
 * listener installed in init: each sentence start is turned into a chapter character range,
 * reported to the callback and optionally used to turn the page. When a chapter finishes, the
 * session may open the next chapter and restart once the view has handled the switch. release()
 * detaches the listener and should be the last call.
 */
package cn.ms.pages.replica.feature.tts

import cn.ms.pages.replica.feature.reader.PagedReaderView
import cn.ms.pages.replica.feature.reader.ReaderSession
import kotlinx.coroutines.CoroutineScope

/**
 * TTS 会话：连接 [ReaderSession] 的章节 / [PagedReaderView] 的位置 与 [TtsEngine]，
 * 负责把整章朗读、自动翻页、章节末自动续读下一章全部串联起来。
 *
 * 开始 [start] → 分句朗读 → 每句开始时翻到所在位置 → 本章读完自动打开下一章继续。
 */
class TtsSession(
    private val reader: ReaderSession,
    private val engine: TtsEngine,
    private val view: PagedReaderView,
    private val scope: CoroutineScope
) {

    /**
     * Every method has an empty default body, so implementers override only the events they need.
     */
    interface Callback {
        fun onChapterChanged(title: String) {}
        fun onSentence(index: Int, total: Int, text: String) {}
        fun onAllFinished() {}
        fun onError(message: String) {}
    }

    var callback: Callback? = null

    /** 是否在本章读完后自动续读下一章（默认 true） */
    var autoNextChapter: Boolean = true

    /**
     * Holds the ranges from the last start(), looked up by the engine's sentence index.
     */
    private var chapterSentences: List<SentenceSplitter.Sentence> = emptyList()
    /**
     * Offset added to every sentence range; start() resets it to 0, so ranges are
     * chapter-absolute.
     */
    private var sentenceStartInChapter = 0

    init {
        engine.listener = object : TtsListener {
            override fun onSentenceStart(index: Int, total: Int, text: String) {
                // 句子范围加上本轮起点偏移，得到章内绝对范围
                val local = chapterSentences.getOrNull(index)
                // The range is inclusive of end: a sentence with start 10 and end 25 at offset 0
                // yields 10..25. An index outside chapterSentences yields null, which also skips
                // the page turn below.
                currentSentenceRange = local?.let { it.start + sentenceStartInChapter .. it.end + sentenceStartInChapter }
                callback?.onSentence(index, total, text)
                // 自动翻页到当前句
                val r = currentSentenceRange
                if (autoPageTurn && r != null) view.gotoCharOffset(r.first)
            }

            override fun onStateChanged(state: TtsState) {
                // Falls back to a fixed message when the engine reports no lastError.
                if (state == TtsState.ERROR) callback?.onError(engine.lastError ?: "朗读出错")
            }

            override fun onFinished() {
                // 当前章读完：尝试续读下一章
                onChapterAudioFinished()
            }
        }
    }

    /** 当前朗读句在章内的字符范围 */
    var currentSentenceRange: IntRange? = null
        /**
         * Written only by the sentence-start listener and cleared by stop().
         */
        private set

    /**
     * Read on each sentence start to decide whether to call view.gotoCharOffset.
     */
    var autoPageTurn: Boolean = true

    /** 从当前章 + 当前可视位置开始朗读 */
    fun start() {
        val ch = reader.currentChapter ?: run {
            callback?.onError("还没有打开章节")
            return
        }
        val text = ch.content
        // Clamps into the text: offset 250 on a 100-char chapter becomes 99, and empty text gives
        // 0 because length-1 is raised to 0.
        val startChar = view.currentCharOffset.coerceIn(0, (text.length - 1).coerceAtLeast(0))
        chapterSentences = SentenceSplitter.splitWithRanges(text)
        sentenceStartInChapter = 0
        // 找到包含 startChar 的句子；没命中则从头
        val startSentence = chapterSentences.indexOfFirst { it.end > startChar }.takeIf { it >= 0 } ?: 0
        engine.speed = reader.settings.ttsSpeed
        engine.pitch = reader.settings.ttsPitch
        // Speed and pitch are set before prepare so the first sentence already uses them.
        engine.prepare(text, startSentence)
    }

    fun toggle() {
        when (engine.state) {
            TtsState.PLAYING -> engine.pause()
            TtsState.PAUSED -> engine.play()
            TtsState.IDLE, TtsState.ERROR -> start()
            // A press while preparing is treated as pause, not as a restart.
            TtsState.PREPARING -> engine.pause()
        }
    }

    fun pause() = engine.pause()
    fun resume() {
        if (engine.state == TtsState.PAUSED) engine.play() else start()
    }
    fun stop() { engine.stop(); currentSentenceRange = null }

    fun previousSentence() = engine.previous()
    fun nextSentence() = engine.next()
    fun seekSentence(index: Int) = engine.seekTo(index)
    fun setSpeed(speed: Float) {
        engine.speed = speed
        // Saves engine.speed as read back after assignment, not the raw argument.
        reader.settings = reader.settings.copy(ttsSpeed = engine.speed)
    }
    fun setPitch(pitch: Float) {
        engine.pitch = pitch
        reader.settings = reader.settings.copy(ttsPitch = engine.pitch)
    }

    val state: TtsState get() = engine.state
    val currentSentence: Int get() = engine.currentSentence
    val sentenceCount: Int get() = engine.sentenceCount

    /** 当前章播完：尝试切到下一章继续 */
    private fun onChapterAudioFinished() {
        if (!autoNextChapter) {
            callback?.onAllFinished()
            return
        }
        val total = reader.catalog.size
        // With an empty catalog, total-1 is -1, so any index counts as the book's end.
        if (reader.currentIndex >= total - 1) {
            // 全书末尾
            callback?.onAllFinished()
            return
        }
        // 跳转下一章 + 续读
        reader.open(reader.currentIndex + 1, 0)
        val ch = reader.currentChapter
        val title = ch?.title ?: ""
        callback?.onChapterChanged(title)
        // 等视图切到新章后，若引擎仍在活动或空闲，则从新章开始朗读
        view.post {
            if (engine.state.isActive() || engine.state == TtsState.IDLE) {
                start()
            }
        }
    }

    fun release() {
        // The listener is cleared first so this session's handlers are detached before the engine
        // is released.
        engine.listener = null
        engine.release()
    }

}
