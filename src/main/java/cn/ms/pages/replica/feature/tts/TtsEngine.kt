/*
 * Reads a text aloud sentence by sentence through the platform TextToSpeech engine and reports
 * progress to a TtsListener. prepare() splits the text, starts the engine lazily through
 * ensureEngine, and then calls play(). play() takes audio focus and calls speakNext, which speaks
 * one sentence; the progress listener's onDone moves on to the next sentence only while the state
 * is PLAYING. Control calls, engine callbacks and the focus listener all read and change
 * currentSentence, interrupted and _state. After release(), prepare, play, pause, stop and the
 * seek calls return at once.
 */
package cn.ms.pages.replica.feature.tts

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import java.util.UUID

/**
 * 朗读引擎：基于系统 [TextToSpeech]。
 *
 * 行为约束：
 * - 暂停时调用 `tts.stop()`。
 * - 音频焦点：requestFocus → 朗读 → abandonFocus。
 */
class TtsEngine(context: Context) {

    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    /**
     * A non-null engine that is not yet ready means initialization is still running.
     */
    private var tts: TextToSpeech? = null
    private var ready = false
    private var released = false
    /**
     * Holds the text until engine init finishes, so a play() that comes before the engine is ready
     * can run prepare again.
     */
    private var pendingText: String? = null

    /**
     * Callers waiting for the engine's init result. Each callback runs once with the success flag,
     * and then the list is cleared.
     */
    private val initCallbacks = mutableListOf<(Boolean) -> Unit>()

    private var sentences: List<SentenceSplitter.Sentence> = emptyList()

    /** 当前句下标；-1 表示尚未开始 / 已停止。 */
    var currentSentence: Int = -1
        private set

    /** 暂停打断了 currentSentence：下次 play() 从这一句重读。 */
    private var interrupted = false

    val sentenceCount: Int get() = sentences.size

    private var _state: TtsState = TtsState.IDLE
    val state: TtsState get() = _state

    var speed: Float = 1f
        set(value) {
            // For example, 4f is stored as 3.0f. If there is no engine yet, applyParams pushes the
            // value once it is created.
            field = value.coerceIn(0.5f, 3.0f)
            tts?.setSpeechRate(field)
        }

    var pitch: Float = 1f
        set(value) {
            field = value.coerceIn(0.5f, 2.0f)
            tts?.setPitch(field)
        }

    var listener: TtsListener? = null
        set(value) {
            field = value
            // A newly set listener gets the current state at once.
            value?.onStateChanged(_state)
        }

    var lastError: String? = null
        private set

    private var focusRequest: AudioFocusRequest? = null

    // ---- 初始化 ----

    /** 引擎已初始化成功且尚未 release。 */
    val isReady: Boolean get() = ready && !released

    /** 本机可用的 TTS 引擎包名列表；查询失败时返回空列表。 */
    fun availableEngines(): List<String> = runCatching {
        appContext.packageManager
            .queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)
            .mapNotNull { it.serviceInfo?.packageName }
            .distinct()
    }.getOrElse { emptyList() }

    /** 切分文本，引擎就绪后从 [startSentence] 开始朗读；已经 release 后调用是 no-op。 */
    fun prepare(text: String, startSentence: Int = 0) {
        if (released) return
        lastError = null
        sentences = SentenceSplitter.splitWithRanges(text)
        // Set one before the start because speakNext adds one before it speaks: startSentence 3
        // becomes 2, and a negative start becomes -1.
        currentSentence = startSentence.coerceAtLeast(0) - 1
        interrupted = false
        notifyState(TtsState.PREPARING)
        if (sentences.isEmpty()) {
            // Empty text finishes at once and never starts the engine.
            notifyState(TtsState.IDLE); listener?.onFinished(); return
        }
        pendingText = text
        ensureEngine { ok ->
            if (!ok) {
                notifyState(TtsState.ERROR)
                listener?.onError(lastError ?: "TTS 引擎初始化失败")
                return@ensureEngine
            }
            applyParams()
            pendingText = null
            // A pause while the engine was starting holds: the next play() speaks from
            // startSentence.
            if (_state != TtsState.PAUSED) play()
        }
    }

    private fun ensureEngine(onResult: (Boolean) -> Unit) {
        // While an engine is still initializing, the callback is only queued, so at most one
        // TextToSpeech is built at a time.
        if (ready) { onResult(true); return }
        if (tts != null) {
            initCallbacks += onResult
            return
        }
        initCallbacks += onResult
        tts = TextToSpeech(appContext) { status ->
            ready = status == TextToSpeech.SUCCESS
            if (ready) {
                val r = tts?.setLanguage(Locale.CHINA)
                // If Chinese voice data is missing, the engine falls back to the default locale.
                // It stays ready, so reading goes on and only lastError records the problem.
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts?.setLanguage(Locale.getDefault())
                    lastError = "系统缺少中文语音包，请在「设置 → 无障碍 → 文字转语音」里安装"
                }
                tts?.setOnUtteranceProgressListener(progressListener)
                applyParams()
            } else {
                lastError = "TextToSpeech 初始化返回失败（status=$status）"
                // The failed engine is dropped, so the next prepare() starts a new one.
                tts?.shutdown()
                tts = null
            }
            // The list is copied and cleared before the callbacks run, so a callback can register
            // a new request without changing the list that is being iterated.
            val cbs = initCallbacks.toList()
            initCallbacks.clear()
            cbs.forEach { it(ready) }
        }
    }

    private fun applyParams() {
        tts?.setSpeechRate(speed)
        tts?.setPitch(pitch)
        // 媒体用途 + 语音内容类型。
        tts?.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
    }

    // ---- 控制 ----

    fun play() {
        if (released) return
        if (!ready) {
            // 引擎还没就绪：有待朗读文本就重新 prepare
            pendingText?.let { prepare(it, startSentence = currentSentence.coerceAtLeast(0)) }
                ?: run {
                    notifyState(TtsState.ERROR)
                    listener?.onError("TTS 还没准备好")
                }
            return
        }
        if (sentences.isEmpty()) {
            notifyState(TtsState.IDLE); listener?.onFinished(); return
        }
        // When focus is denied, the state stays as it was and nothing is spoken.
        if (!requestFocus()) {
            lastError = "音频焦点被占用"
            listener?.onError("其他应用正在播放声音，稍后再试")
            return
        }
        notifyState(TtsState.PLAYING)
        // This makes speakNext repeat the paused sentence: after a pause on sentence 4,
        // currentSentence drops to 3 and speakNext speaks 4 again.
        if (interrupted) { interrupted = false; currentSentence-- }
        speakNext()
    }

    fun pause() {
        if (released) return
        tts?.stop()
        // The interrupted sentence is spoken again from its start on the next play().
        if (_state == TtsState.PLAYING) interrupted = true
        // A pause during PREPARING also becomes PAUSED, so prepare's init callback skips play().
        if (_state == TtsState.PLAYING || _state == TtsState.PREPARING) {
            notifyState(TtsState.PAUSED)
        }
        abandonFocus()
    }

    fun stop() {
        if (released) return
        tts?.stop()
        currentSentence = -1
        notifyState(TtsState.IDLE)
        abandonFocus()
    }

    fun seekTo(index: Int) {
        if (released) return
        if (sentences.isEmpty()) return
        // For example, index 10 with 5 sentences becomes 4, and previous() at sentence 0 stays at
        // 0.
        val safe = index.coerceIn(0, sentences.lastIndex)
        tts?.stop()
        currentSentence = safe - 1
        interrupted = false
        // PLAYING speaks at once and keeps focus. IDLE and ERROR start through play(). In PAUSED
        // only the position moves, so the next play() speaks sentence safe.
        if (_state == TtsState.PLAYING) speakNext()
        else if (_state == TtsState.IDLE || _state == TtsState.ERROR) play()
    }

    fun previous() = seekTo(currentSentence - 1)
    fun next() = seekTo(currentSentence + 1)

    fun release() {
        if (released) return
        released = true
        abandonFocus()
        // runCatching keeps release going even if the engine calls throw.
        runCatching { tts?.stop() }
        runCatching { tts?.shutdown() }
        tts = null
        ready = false
        sentences = emptyList()
        utteranceToIndex.clear()
        initCallbacks.clear()
        // The listener is still told about IDLE, because notifyState does not check released.
        notifyState(TtsState.IDLE)
    }

    // ---- 内部朗读 ----

    /**
     * utteranceId -> 句子下标 的映射，方便 progress listener 报告是哪一句结束了。
     */
    private val utteranceToIndex = HashMap<String, Int>()

    private fun speakNext() {
        val next = currentSentence + 1
        // Past the last sentence counts as finished. currentSentence is set to lastIndex so that
        // progress() reports 1.
        if (next < 0 || next >= sentences.size) {
            // 朗读完毕
            notifyState(TtsState.IDLE)
            currentSentence = sentences.lastIndex
            abandonFocus()
            listener?.onFinished()
            return
        }
        currentSentence = next
        val sentence = sentences[next]
        // The random part keeps each id unique even when the same sentence is spoken again.
        val utteranceId = "tts-" + next + "-" + UUID.randomUUID()
        utteranceToIndex[utteranceId] = next
        val params = Bundle().apply {
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f)
        }
        // QUEUE_FLUSH drops anything already queued, so the engine holds one sentence at a time
        // and onDone drives the chain.
        val ret = tts?.speak(
            sentence.text,
            TextToSpeech.QUEUE_FLUSH,
            params,
            utteranceId
        )
        if (ret == TextToSpeech.ERROR) {
            notifyState(TtsState.ERROR)
            lastError = "合成失败（第 ${next + 1} 句）"
            listener?.onError(lastError!!)
        }
    }

    private val progressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {
            val id = utteranceId ?: return
            val idx = utteranceToIndex[id] ?: return
            // This guards against the sentences being replaced by prepare or release after the
            // utterance was queued.
            if (idx !in sentences.indices) return
            listener?.onSentenceStart(idx, sentences.size, sentences[idx].text)
        }

        override fun onDone(utteranceId: String?) {
            val id = utteranceId ?: return
            // remove makes each id take effect at most once.
            val idx = utteranceToIndex.remove(id) ?: return
            listener?.onSentenceDone(idx, sentences.size)
            // 朗读中时才续朗读下一句；用户中途暂停后回调也会到，避免在暂停状态
            // 继续 speakNext 反而把状态拉回 IDLE。
            if (_state == TtsState.PLAYING && idx == currentSentence) {
                // The idx check ignores done events from a sentence that seekTo has already
                // replaced.
                speakNext()
            }
        }

        @Deprecated("旧 API，仍需实现")
        override fun onError(utteranceId: String?) {
            handleSpeakError(utteranceId)
        }

        override fun onError(utteranceId: String?, errorCode: Int) {
            handleSpeakError(utteranceId)
        }

        override fun onStop(utteranceId: String?, interrupted: Boolean) {}
    }

    private fun handleSpeakError(utteranceId: String?) {
        // An unknown id is reported as sentence 1.
        val idx = utteranceId?.let { utteranceToIndex[it] } ?: 0
        notifyState(TtsState.ERROR)
        lastError = "朗读出错（第 ${idx + 1} 句）"
        listener?.onError(lastError!!)
        abandonFocus()
    }

    // ---- 焦点 ----

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            // On a permanent loss the resume flag is cleared, so a later focus gain does not
            // restart reading.
            AudioManager.AUDIOFOCUS_LOSS -> {
                resumeAfterFocusGain = false
                pause()
                abandonFocus()
            }
            // Reading resumes later only if it was actually playing when focus was lost.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                if (_state == TtsState.PLAYING) {
                    resumeAfterFocusGain = true
                    pause()
                }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (resumeAfterFocusGain && _state == TtsState.PAUSED) {
                    resumeAfterFocusGain = false
                    play()
                }
            }
        }
    }

    /**
     * Set only by a transient loss while playing, and cleared when focus comes back or is lost for
     * good.
     */
    private var resumeAfterFocusGain = false

    private fun requestFocus(): Boolean {
        // With no AudioManager, focus counts as granted.
        val am = audioManager ?: return true
        // The request is built once and reused, so abandonFocus releases the same object that was
        // granted.
        val req = focusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            setOnAudioFocusChangeListener(focusListener)
            setWillPauseWhenDucked(false)
        }.build().also { focusRequest = it }
        return am.requestAudioFocus(req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private fun abandonFocus() {
        val am = audioManager ?: return
        // Does nothing if focus was never requested.
        focusRequest?.let { am.abandonAudioFocusRequest(it) }
    }

    private fun notifyState(s: TtsState) {
        // A repeated state is not reported a second time.
        if (_state == s) return
        _state = s
        listener?.onStateChanged(s)
    }

    // ---- 工具 ----

    fun currentText(): String? = sentences.getOrNull(currentSentence)?.text

    fun progress(): Float {
        if (sentences.isEmpty()) return 0f
        // For example, currentSentence 1 of 4 sentences gives 2/4 = 0.5, and -1 gives 0.
        return ((currentSentence + 1).toFloat() / sentences.size).coerceIn(0f, 1f)
    }
}
