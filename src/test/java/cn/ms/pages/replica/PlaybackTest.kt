package cn.ms.pages.replica

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import cn.ms.pages.replica.feature.playback.PlayerPrefs
import cn.ms.pages.replica.feature.playback.SleepTimer
import cn.ms.pages.replica.feature.tts.SentenceSplitter
import androidx.media3.session.MediaSessionService
import cn.ms.pages.replica.ui.playback.AudioEngine
import cn.ms.pages.replica.ui.playback.Playback
import cn.ms.pages.replica.ui.playback.PlaybackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {

    private val s1 = "天色已晚城门外的风一阵紧似一阵。"
    private val s2 = "他推开门走了进去！"
    private val s3 = "屋里一个人也没有？"
    private val text = s1 + s2 + s3

    private val app get() = RuntimeEnvironment.getApplication() as ReplicaApp
    private var last = Triple(0L, 0L, false)
    private var finished = 0

    @Before fun loadChapter() {
        SleepTimer.cancel(app)
        Playback.load(Robolectric.buildActivity(Activity::class.java).setup().get(), text, 0, "书 · 第1章", "主播")
        Playback.setRate(1f)
        Playback.setOnProgress { pos, dur, playing -> last = Triple(pos, dur, playing) }
        Playback.setOnChapterFinished { finished++ }
    }

    private fun idle(ms: Long = 0) =
        if (ms == 0L) shadowOf(Looper.getMainLooper()).idle() else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The host's engine finishes starting; with [hold] it starts each sentence but never ends it. */
    private fun ttsReady(hold: Boolean = false): ShadowTextToSpeech {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        val shadow = shadowOf(tts)
        shadow.onInitListener.onInit(TextToSpeech.SUCCESS)
        if (hold) {
            val real = shadow.utteranceProgressListener
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) = real.onStart(id)
                override fun onDone(id: String?) {}
                @Deprecated("") override fun onError(id: String?) {}
            })
        }
        return shadow
    }

    @Test fun readAloudSpeaksSentencesInOrderAndFinishesChapter() {
        Playback.play()
        val tts = ttsReady()
        idle()
        assertEquals(listOf(s1, s2, s3), tts.spokenTextList)
        assertEquals(1, finished)
        assertEquals(Playback.durationMs(), Playback.positionMs())
    }

    @Test fun chapterWithoutTextPlaysItsTrackThroughTheSession() {
        AudioEngine.release()
        // The host binds the declared service the way a device would.
        val binder = Robolectric.setupService(PlaybackService::class.java).onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
        Playback.load(Robolectric.buildActivity(Activity::class.java).setup().get(), "", 1, "书 · 第2章", "主播")
        waitFor { AudioEngine.controller()?.currentMediaItem != null }
        assertEquals("asset:///audio/bed2.mp3", AudioEngine.controller()!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        Playback.play()
        waitFor { finished == 1 }
        assertEquals(Playback.durationMs(), Playback.positionMs())
        assertTrue(Playback.durationMs() > 0)
    }

    private fun waitFor(ok: () -> Boolean) {
        repeat(200) { if (ok()) return; idle(100); Thread.sleep(20) }
        assertTrue(ok())
    }

    @Test fun pauseStopsSpeechAndHoldsPositionThenResumes() {
        Playback.toggle()
        val tts = ttsReady()
        Playback.toggle()
        idle(10_000)
        assertEquals(listOf(s1), tts.spokenTextList)
        assertFalse(last.third)
        val held = Playback.positionMs()
        idle(5_000)
        assertEquals(held, Playback.positionMs())
        Playback.toggle()
        idle()
        assertEquals(listOf(s1, s2, s3), tts.spokenTextList)
    }

    @Test fun seekStaysWithinChapterAndReadsFromThere() {
        val dur = Playback.durationMs()
        assertEquals(30_000L, dur) // 34 chars at ~5 a second is under the 30 s floor
        Playback.seekTo(-5_000L)
        assertEquals(0L, Playback.positionMs())
        Playback.seekTo(dur + 60_000L)
        assertEquals(dur, Playback.positionMs())
        Playback.seekTo(text.indexOf(s3) * dur / text.length + 100)
        Playback.play()
        val tts = ttsReady()
        idle()
        assertEquals(listOf(s3), tts.spokenTextList)
    }

    @Test fun rateSpeedsUpSpeechClock() {
        Playback.play()
        ttsReady(hold = true)
        idle()
        val p0 = Playback.positionMs()
        idle(1_000)
        assertEquals(1_000L, Playback.positionMs() - p0)
        Playback.setRate(2f)
        val p1 = Playback.positionMs()
        idle(1_000)
        assertEquals(2_000L, Playback.positionMs() - p1)
    }

    @Test fun sleepTimerPausesPlaybackWhenItRunsOut() {
        Playback.play()
        ttsReady(hold = true)
        SleepTimer.arm(app, 1)
        idle(59_000)
        assertTrue(last.third)
        idle(2_000)
        assertFalse(last.third)
        assertEquals(0L, PlayerPrefs.sleepEndAt(app))
    }

    @Test fun pendingTimerIsRestoredOnAppStart() {
        PlayerPrefs.setSleepEndAt(app, System.currentTimeMillis() + 120_000L)
        ReplicaApp.awaitSeed()
        app.onCreate()
        assertTrue(SleepTimer.isArmed())
        Playback.play()
        ttsReady(hold = true)
        idle(121_000)
        assertFalse(last.third)
    }

    @Test fun splitterCutsAtSentenceEndsClosersLinesAndLimits() {
        assertEquals(listOf("他说：“走吧。”", "然后出门"), SentenceSplitter.split("他说：“走吧。”然后出门"))
        assertEquals(listOf("第一行", "第二行"), SentenceSplitter.split("　第一行\n\n  第二行  "))
        val clause = "一二三四五六七八九十".repeat(3)
        assertEquals(listOf("$clause，", "尾"), SentenceSplitter.split("$clause，尾"))
        assertEquals(listOf("短，尾"), SentenceSplitter.split("短，尾"))
        val long = "字".repeat(130)
        assertEquals(listOf(120, 10), SentenceSplitter.split(long).map { it.length })
        val r = SentenceSplitter.splitWithRanges("好。好。")
        assertEquals(listOf(0 to 2, 2 to 4), r.map { it.start to it.end })
    }

    @Test fun formatTimeEdges() {
        assertEquals("00:00", Playback.formatTime(-1))
        assertEquals("00:00", Playback.formatTime(999))
        assertEquals("00:59", Playback.formatTime(59_999))
        assertEquals("01:00", Playback.formatTime(60_000))
        assertEquals("59:59", Playback.formatTime(3_599_999))
        assertEquals("1:00:00", Playback.formatTime(3_600_000))
        assertEquals("2:00:05", Playback.formatTime(7_205_000))
    }
}
