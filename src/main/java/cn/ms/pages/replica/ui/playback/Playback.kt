/*
 * Playback facade for one chapter at a time. load chooses TtsEngine when the chapter has text and
 * AudioEngine when it is blank, and play, pause, seekTo and setRate forward to whichever is
 * active. For speech, the position is estimated: character offsets map linearly onto the estimated
 * duration. While speaking, anchorMs, anchorAt and sentenceEndMs advance with the clock, and
 * listener callbacks re-anchor them. While playing, a 500 ms main-thread tick reports position,
 * duration and playing state to onProgress, and the end of a chapter calls onChapterFinished.
 */
package cn.ms.pages.replica.ui.playback

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import androidx.media3.common.Player
import cn.ms.pages.replica.feature.tts.SentenceSplitter
import cn.ms.pages.replica.feature.tts.TtsEngine
import cn.ms.pages.replica.feature.tts.TtsListener
import cn.ms.pages.replica.feature.tts.TtsState
import cn.ms.pages.replica.ui.content.PageArgs

/**
 * 播放页的播放门面：有正文的章节由 [TtsEngine] 逐句朗读；没有正文的章节放 [AudioEngine] 的内置音轨（按章节序号）。
 * 朗读没有真实时长：按字数估算（约 5 字/秒，夹在 30 秒～2 小时），进度按所读句子在正文中的位置推算。
 */
object Playback {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Application context saved by load, used only for error toasts.
     */
    private var appContext: Context? = null
    private var tts: TtsEngine? = null
    /**
     * -1 until the first load. While it is -1, play does nothing and durationMs is 0.
     */
    private var index = -1
    private var bookId = 0L
    private var text = ""
    /**
     * The character ranges of the sentences in text. They map seek times to sentence indexes and
     * back.
     */
    private var sentences: List<SentenceSplitter.Sentence> = emptyList()
    /**
     * The rate carries across loads and is applied to each new engine.
     */
    private var rate = 1f

    // 朗读进度：anchorMs 是 anchorAt 时刻的位置；朗读中按倍速走时，但不越过当前句的末尾 sentenceEndMs。
    private var anchorMs = 0L
    /**
     * The SystemClock.elapsedRealtime value at the moment anchorMs was set.
     */
    private var anchorAt = 0L
    private var sentenceEndMs = 0L
    /**
     * True from the PLAYING state until the next state change. positionMs advances with the clock
     * only while it is true.
     */
    private var speaking = false

    private var onProgress: ((Long, Long, Boolean) -> Unit)? = null
    private var onChapterFinished: (() -> Unit)? = null
    /**
     * The controller that playerListener was added to, kept so the listener is not added to the
     * same controller twice.
     */
    private var listenedController: Player? = null

    private val tick = object : Runnable {
        override fun run() {
            // Any pending tick is removed first, so calls from the listeners never stack extra 500
            // ms loops; at most one stays pending.
            handler.removeCallbacks(this)
            report()
            if (isPlaying()) handler.postDelayed(this, 500)
        }
    }

    private val ttsListener = object : TtsListener {
        override fun onStateChanged(state: TtsState) {
            // On entering PLAYING only the time is re-anchored. On leaving it, the estimated
            // position is frozen into anchorMs.
            if (state == TtsState.PLAYING) {
                anchorAt = SystemClock.elapsedRealtime(); speaking = true
            } else if (speaking) {
                anchorMs = positionMs(); speaking = false
            }
            // Reports at once, and restarts the tick loop when the new state is PLAYING.
            tick.run()
        }

        override fun onSentenceStart(index: Int, total: Int, text: String) {
            // The index is looked up in this object's own sentence split. An index outside that
            // split is ignored.
            val s = sentences.getOrNull(index) ?: return
            // For example, a 3000-character text has a 600 s estimated duration, so a sentence
            // covering characters 150 to 300 spans 30000 to 60000 ms.
            val start = msAt(s.start)
            sentenceEndMs = msAt(s.end)
            // A seek inside this sentence keeps its position; otherwise the position moves to the sentence start.
            anchorMs = positionMs().takeIf { it in start..sentenceEndMs } ?: start
            anchorAt = SystemClock.elapsedRealtime()
        }

        override fun onFinished() {
            // The position is set to the end, so a later play() starts the chapter again from the
            // top.
            anchorMs = durationMs()
            finished()
        }

        override fun onError(message: String) {
            appContext?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) = tick.run()
        override fun onPlaybackStateChanged(state: Int) {
            // Only audio mode reacts to STATE_ENDED. In speech mode the end is reported through
            // the TTS listener.
            if (state == Player.STATE_ENDED && text.isBlank()) finished()
        }
    }

    /** 载入一章：正文交给朗读引擎，正文为空时按章节序号准备内置音轨。 */
    fun load(activity: Activity, text: String, chapterIndex: Int, tag: String, artist: String) {
        appContext = activity.applicationContext
        // Each chapter gets a fresh engine, so nothing of the previous chapter's speech reaches this one.
        tts?.release()
        tts = null
        AudioEngine.pause()
        index = chapterIndex
        // The bookId is taken from PageArgs at load time, and isLoadedFor compares against it.
        bookId = PageArgs.bookId
        this.text = text
        sentences = SentenceSplitter.splitWithRanges(text)
        // The estimated position resets to 0 for the new chapter.
        anchorMs = 0L; sentenceEndMs = 0L; speaking = false
        if (text.isBlank()) {
            // connect is asynchronous. The index check drops a callback that arrives after another
            // chapter was loaded.
            AudioEngine.connect(activity) { ok ->
                val c = AudioEngine.controller()
                if (ok && c != null && index == chapterIndex) {
                    // Compared by identity, so the listener is added once for each controller
                    // instance.
                    if (listenedController !== c) { c.addListener(playerListener); listenedController = c }
                    AudioEngine.prepare(chapterIndex, tag, artist, rate)
                    report()
                }
            }
        } else {
            // The engine is only created here. Speaking starts through play().
            tts = TtsEngine(activity).also { it.speed = rate; it.listener = ttsListener }
        }
        // Reports the starting position and duration. In audio mode the duration is whatever
        // AudioEngine reports before its callback has run.
        report()
    }

    /** 同一本书（当前页的 bookId）的同一章已载入。 */
    fun isLoadedFor(index: Int): Boolean = index == this.index && PageArgs.bookId == bookId

    fun play() {
        // Nothing happens before the first load.
        if (index < 0) return
        if (text.isBlank()) { AudioEngine.play(); return }
        val e = tts ?: return
        // A paused engine resumes. An idle or failed engine is prepared starting at the sentence
        // that contains anchorMs. Any other state is left alone.
        when (e.state) {
            TtsState.PAUSED -> e.play()
            TtsState.IDLE, TtsState.ERROR -> {
                // A finished chapter starts again from the top.
                if (anchorMs >= durationMs()) anchorMs = 0L
                e.prepare(text, sentenceAt(anchorMs))
            }
            else -> {}
        }
    }

    fun pause() {
        tts?.pause()
        AudioEngine.pause()
    }

    fun toggle() = if (isPlaying()) pause() else play()

    private fun isPlaying(): Boolean = if (text.isBlank()) AudioEngine.isPlaying() else tts?.state == TtsState.PLAYING

    /** 跳到 ms（夹在 0～时长之间）；朗读时从包含该位置的句子读起。 */
    fun seekTo(ms: Long) {
        // The target is clamped, so a negative value goes to 0 and a value past the end goes to
        // the duration.
        val target = ms.coerceIn(0L, durationMs())
        if (text.isBlank()) AudioEngine.seekTo(target)
        else if (sentences.isNotEmpty()) {
            // The anchor is updated even while the engine is idle, so the next play() starts from
            // this sentence through sentenceAt(anchorMs).
            val i = sentenceAt(target)
            anchorMs = target; anchorAt = SystemClock.elapsedRealtime(); sentenceEndMs = msAt(sentences[i].end)
            val e = tts
            // The seek is passed to the engine only while it is playing or paused.
            if (e != null && (e.state == TtsState.PLAYING || e.state == TtsState.PAUSED)) e.seekTo(i)
        }
        report()
    }

    fun positionMs(): Long {
        // While speaking, the position is anchor + elapsed × rate, capped at max(sentenceEndMs,
        // anchorMs). For example, anchor 10000 with 3000 ms elapsed at rate 1.5 gives 14500, which
        // is cut to 12000 when the sentence ends there.
        val pos = when {
            text.isBlank() -> AudioEngine.positionMs()
            !speaking -> anchorMs
            else -> (anchorMs + ((SystemClock.elapsedRealtime() - anchorAt) * rate).toLong()).coerceAtMost(maxOf(sentenceEndMs, anchorMs))
        }
        // The final clamp keeps the position within 0 to durationMs.
        return pos.coerceIn(0L, durationMs())
    }

    /**
     * A speech chapter lasts text.length / 5 seconds, clamped to 30–7200. So 100 characters give
     * 30 s, 3000 give 600 s, and 50000 give 7200 s.
     */
    fun durationMs(): Long = when {
        index < 0 -> 0L
        text.isBlank() -> AudioEngine.durationMs().coerceAtLeast(0L)
        else -> (text.length / 5).coerceIn(30, 7200) * 1000L
    }

    fun setRate(rate: Float) {
        // The position is re-anchored before the rate changes, so time already elapsed counts at
        // the old rate.
        anchorMs = positionMs(); anchorAt = SystemClock.elapsedRealtime()
        this.rate = rate
        tts?.speed = rate
        AudioEngine.setSpeed(rate)
    }

    fun setOnProgress(cb: (pos: Long, dur: Long, playing: Boolean) -> Unit) { onProgress = cb }

    fun setOnChapterFinished(cb: () -> Unit) { onChapterFinished = cb }

    /** 65_000 → "01:05"；满 1 小时带小时位："1:00:05"；负数按 0。 */
    fun formatTime(ms: Long): String {
        // 3725000 ms gives "1:02:05". Minutes and seconds are zero-padded, and hours are not.
        val s = ms.coerceAtLeast(0L) / 1000
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
        else "%02d:%02d".format(s / 60, s % 60)
    }

    /**
     * Maps a character offset linearly onto the estimated duration. Empty text gives 0.
     */
    private fun msAt(char: Int): Long = if (text.isEmpty()) 0L else char * durationMs() / text.length

    private fun sentenceAt(ms: Long): Int {
        val dur = durationMs()
        // Converts ms back to a character offset, then picks the first sentence that ends after
        // it. For example, 45000 ms in a 3000-character, 600000 ms chapter gives character 225.
        // Past the last sentence the last index is used, and an empty list gives 0.
        val char = if (dur <= 0) 0L else ms * text.length / dur
        return sentences.indexOfFirst { it.end > char }.takeIf { it >= 0 } ?: sentences.lastIndex.coerceAtLeast(0)
    }

    private fun report() = onProgress?.invoke(positionMs(), durationMs(), isPlaying())

    /**
     * Reports first, so listeners see the final position before onChapterFinished runs.
     */
    private fun finished() {
        report()
        onChapterFinished?.invoke()
    }
}
