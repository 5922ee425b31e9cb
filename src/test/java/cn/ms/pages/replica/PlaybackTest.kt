/*
 * Drives the shared Playback object both through the player page and through direct calls, and
 * ShadowTextToSpeech records what gets spoken. Before each test, the sleep timer is cancelled, the
 * saved rate set to 1, and a three-sentence text loaded as chapter 99. Progress and chapter-end
 * callbacks are written into last and finished. Speech starts only after ttsReady reports a
 * successful init, and with hold each sentence starts but never ends. Time moves only when the
 * main looper is advanced, either by idle or inside waitFor.
 */
package cn.ms.pages.replica

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.session.MediaSessionService
import cn.ms.pages.replica.data.ServiceLocator
import cn.ms.pages.replica.data.db.BookEntity
import cn.ms.pages.replica.feature.playback.PlayerPrefs
import cn.ms.pages.replica.feature.playback.SleepTimer
import cn.ms.pages.replica.feature.tts.SentenceSplitter
import cn.ms.pages.replica.pages.ActivityAiBoFang
import cn.ms.pages.replica.ui.content.PageArgs
import cn.ms.pages.replica.ui.playback.AudioEngine
import cn.ms.pages.replica.ui.playback.Playback
import cn.ms.pages.replica.ui.playback.PlaybackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

/** The player page, read-aloud, the bundled track and the sleep timer. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {

    /**
     * Each sentence ends in a different mark (。, ！, ？), so the splitter must cut at each of them.
     * Together they make 34 characters, the length the seek test relies on.
     */
    private val s1 = "天色已晚城门外的风一阵紧似一阵。"
    private val s2 = "他推开门走了进去！"
    private val s3 = "屋里一个人也没有？"
    private val text = s1 + s2 + s3

    private val app get() = RuntimeEnvironment.getApplication() as ReplicaApp
    /**
     * The last progress report as position, duration and whether playing.
     */
    private var last = Triple(0L, 0L, false)
    /**
     * Counts chapter-finished callbacks since the last load.
     */
    private var finished = 0

    /** A chapter past any seeded one is loaded, so every page below loads its own chapter. */
    @Before fun loadChapter() {
        // A timer or rate left by an earlier test would change positions and pauses here.
        SleepTimer.cancel(app)
        PlayerPrefs.setRate(app, 1f)
        load()
    }

    private fun load() {
        // Loads into a bare Activity, so these tests need no player page.
        Playback.load(Robolectric.buildActivity(Activity::class.java).setup().get(), text, 99, "书 · 第100章", "主播")
        Playback.setRate(1f)
        Playback.setOnProgress { pos, dur, playing -> last = Triple(pos, dur, playing) }
        Playback.setOnChapterFinished { finished++ }
    }

    /**
     * With 0, runs what is due now; otherwise advances the main looper's clock by ms.
     */
    private fun idle(ms: Long = 0) =
        if (ms == 0L) shadowOf(Looper.getMainLooper()).idle() else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(ok: () -> Boolean) {
        // At most 200 tries, each advancing 100 ms of looper time and sleeping 20 ms, which is
        // about 20 s of virtual time. The last assertTrue reports the condition's final value.
        repeat(200) { if (ok()) return; idle(100); Thread.sleep(20) }
        assertTrue(ok())
    }

    /** The host's engine finishes starting; with [hold] it starts each sentence but never ends it. */
    private fun ttsReady(hold: Boolean = false): ShadowTextToSpeech {
        // The most recently created TextToSpeech instance is the one Playback made. Calling its
        // init listener with SUCCESS is what lets speaking begin.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        val shadow = shadowOf(tts)
        shadow.onInitListener.onInit(TextToSpeech.SUCCESS)
        if (hold) {
            // Wraps the listener the shadow recorded: onStart is passed on, while onDone and
            // onError are dropped. Playback then never learns that a sentence ended and stays on
            // it.
            val real = shadow.utteranceProgressListener
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) = real.onStart(id)
                override fun onDone(id: String?) {}
                @Deprecated("") override fun onError(id: String?) {}
            })
        }
        // Runs the speak calls queued once init succeeded.
        idle()
        return shadow
    }

    /**
     * The first book of the seeded store, read after the seed is awaited.
     */
    private val book: BookEntity get() { ReplicaApp.awaitSeed(); return ServiceLocator.books(app).allSync().first() }

    private fun chapterText(index: Int) = ServiceLocator.chapters(app).findByIndexSync(book.id, index)!!.content

    /** Opens the player page as the app does (book id and chapter in the Intent) and waits until it is bound. */
    private fun openPlayer(intent: Intent = PageArgs.toChapter(Intent(app, ActivityAiBoFang::class.java), book.id, 0)): Activity {
        val page = Robolectric.buildActivity(ActivityAiBoFang::class.java, intent).setup().get()
        // A non-empty title is taken as the sign the page has bound its chapter.
        waitFor { page.findViewById<TextView>(R.id.boTitleId).text.isNotEmpty() }
        return page
    }

    /**
     * performClick returns true only when a click listener ran, so this also checks that the view
     * has one.
     */
    private fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())
    private fun Activity.shown(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun playerPageReadsTheChapterAndPauses() {
        val page = openPlayer()
        assertEquals(book.title, page.shown(R.id.boTitleId))
        page.click(R.id.boFangId)
        val tts = ttsReady(hold = true)
        // With hold, only the first sentence of chapter 0 has been spoken.
        assertEquals(SentenceSplitter.split(chapterText(0)).first(), tts.lastSpokenText)
        assertEquals("播放中", page.shown(R.id.zhuangTaiId))
        page.click(R.id.boFangId)
        assertEquals("已暂停", page.shown(R.id.zhuangTaiId))
        val held = Playback.positionMs()
        // Five seconds of looper time pass, yet the paused position must not move.
        idle(5_000)
        assertEquals(held, Playback.positionMs())
    }

    @Test fun seekBarAndFifteenSecondButtonsStayWithinTheChapter() {
        val page = openPlayer()
        val dur = Playback.durationMs()
        page.click(R.id.jia15Id)
        // The forward button adds exactly 15 s.
        assertEquals(15_000L, Playback.positionMs())
        assertEquals("00:15", page.shown(R.id.startTimeId))
        page.click(R.id.jian15Id2)
        page.click(R.id.jian15Id)
        // From 15 s, the next two clicks end at 0, so the position never goes below zero.
        assertEquals(0L, Playback.positionMs())
        val bar = page.findViewById<SeekBar>(R.id.boSeekBarId)
        // The bar's max is the duration in milliseconds.
        assertEquals(dur.toInt(), bar.max)
        bar.progress = bar.max
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        page.click(R.id.jia15Id2)
        // After a seek to the end, another forward step stays at the duration.
        assertEquals(dur, Playback.positionMs())
    }

    @Test fun speedButtonChangesTheRate() {
        val page = openPlayer()
        page.click(R.id.boFangId)
        ttsReady(hold = true)
        page.click(R.id.beiSuButId)
        // One tap moves the rate from 1 to 1.25.
        assertEquals("1.25x", page.shown(R.id.beiSuButId))
        // Robolectric's clock also moves a frame now and then, so the run is read from the clock.
        val (c0, p0) = SystemClock.elapsedRealtime() to Playback.positionMs()
        idle(400)
        // The gain in position over 400 ms must equal the clock's elapsed time times 1.25, within
        // 1 ms.
        assertEquals((SystemClock.elapsedRealtime() - c0) * 1.25, (Playback.positionMs() - p0).toDouble(), 1.0)
    }

    @Test fun chapterListOpensAnotherChapter() {
        val page = openPlayer()
        val list = page.findViewById<ListView>(R.id.boTextListId)
        assertTrue(list.adapter.getView(2, null, list).performClick())
        val next = shadowOf(page).nextStartedActivity
        assertEquals(2, next.getIntExtra(PageArgs.EXTRA_CHAPTER_INDEX, -1))
        // Opening another chapter starts a new player page and finishes this one.
        assertTrue(page.isFinishing)
        val third = openPlayer(next)
        // boSearchTitleId shows the opened chapter's title.
        assertEquals(ServiceLocator.chapters(app).catalogSync(book.id)[2].title, third.shown(R.id.boSearchTitleId))
        third.click(R.id.boFangId)
        assertEquals(SentenceSplitter.split(chapterText(2)).first(), ttsReady(hold = true).lastSpokenText)
    }

    @Test fun chapterEndMovesToTheNextChapterAndPlaysOn() {
        val page = openPlayer()
        page.click(R.id.boFangId)
        // Without hold, every sentence ends at once, so all of chapter 0 is spoken and its end
        // starts the page for chapter 1.
        assertEquals(SentenceSplitter.split(chapterText(0)), ttsReady().spokenTextList)
        val next = shadowOf(page).nextStartedActivity
        assertEquals(1, next.getIntExtra(PageArgs.EXTRA_CHAPTER_INDEX, -1))
        openPlayer(next)
        // The next page plays on its own, without a click on boFangId.
        idle(500)
        assertEquals(SentenceSplitter.split(chapterText(1)).first(), ttsReady(hold = true).lastSpokenText)
    }

    @Test fun sleepDialogTimerPausesThePlayerWhenItRunsOut() {
        val page = openPlayer()
        page.click(R.id.boFangId)
        ttsReady(hold = true)
        page.click(R.id.dingShiButId)
        val dialog = ShadowDialog.getLatestDialog()
        val quarter = dialog.findViewById<Button>(R.id.jiShuId1)
        // jiShuId1 is the 15分钟 choice.
        assertEquals("15分钟", quarter.text.toString())
        quarter.performClick()
        dialog.findViewById<Button>(R.id.qiDongDingShiId).performClick()
        // At 14 minutes the player is still playing; 61 s later, at 15:01 in all, it has paused
        // and the timer is no longer armed.
        idle(14 * 60_000L)
        assertEquals("播放中", page.shown(R.id.zhuangTaiId))
        idle(61_000)
        assertEquals("已暂停", page.shown(R.id.zhuangTaiId))
        assertFalse(SleepTimer.isArmed())
    }

    @Test fun pendingTimerIsRestoredOnAppStart() {
        // An end time 2 minutes ahead is saved before onCreate runs again, and onCreate must arm
        // the timer from it.
        PlayerPrefs.setSleepEndAt(app, System.currentTimeMillis() + 120_000L)
        ReplicaApp.awaitSeed()
        app.onCreate()
        assertTrue(SleepTimer.isArmed())
        load()
        Playback.play()
        ttsReady(hold = true)
        // At 121 s, past the saved end, the last progress report says not playing.
        idle(121_000)
        assertFalse(last.third)
    }

    @Test fun readAloudSpeaksSentencesInOrderAndFinishesTheChapter() {
        Playback.play()
        assertEquals(listOf(s1, s2, s3), ttsReady().spokenTextList)
        // Reaching the end calls the chapter-finished callback exactly once and leaves the
        // position at the duration.
        assertEquals(1, finished)
        assertEquals(Playback.durationMs(), Playback.positionMs())
    }

    @Test fun aFailedEngineStartsAgainAndAPauseResumesTheSentenceItCut() {
        Playback.play()
        val failed = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // After an ERROR init, the next play creates a new TextToSpeech instead of reusing the
        // failed one.
        shadowOf(failed).onInitListener.onInit(TextToSpeech.ERROR)
        Playback.play()
        assertNotSame(failed, ShadowTextToSpeech.getLastTextToSpeechInstance())
        val tts = ttsReady(hold = true)
        Playback.pause()
        Playback.play()
        // s1 was held mid-sentence, so pausing and playing again speaks it from its start a second
        // time.
        assertEquals(listOf(s1, s1), tts.spokenTextList)
    }

    @Test fun seekReadsFromTheSentenceThatHoldsThePosition() {
        val dur = Playback.durationMs()
        assertEquals(30_000L, dur) // 34 chars at ~5 a second is under the 30 s floor
        // text.indexOf(s3) is 25, so 25 × 30000 / 34 gives 22058 ms, and 22158 with the extra 100
        // ms. That falls after s3's start, so only s3 is spoken.
        Playback.seekTo(text.indexOf(s3) * dur / text.length + 100)
        Playback.play()
        assertEquals(listOf(s3), ttsReady().spokenTextList)
    }

    @Test fun chapterWithoutTextPlaysItsTrackThroughTheSession() {
        // Released so that a new controller connects through the service bound below.
        AudioEngine.release()
        // The host binds the declared service the way a device would.
        val binder = Robolectric.setupService(PlaybackService::class.java).onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        // Robolectric hands this binder back when the app binds that component, so the controller
        // talks to a real PlaybackService.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
        // Empty text makes the chapter play the bundled asset track instead of speech.
        Playback.load(Robolectric.buildActivity(Activity::class.java).setup().get(), "", 100, "书 · 第101章", "主播")
        waitFor { AudioEngine.controller()?.currentMediaItem != null }
        assertEquals("asset:///audio/bed2.mp3", AudioEngine.controller()!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        Playback.play()
        // The track reaching its end counts as finishing the chapter, as speech does.
        waitFor { finished == 1 }
        assertTrue(Playback.durationMs() > 0)
        assertEquals(Playback.durationMs(), Playback.positionMs())
    }

    @Test fun splitterCutsAtSentenceEndsClosersLinesAndLimits() {
        // A closing quote stays with the sentence it ends.
        assertEquals(listOf("他说：“走吧。”", "然后出门"), SentenceSplitter.split("他说：“走吧。”然后出门"))
        // Full-width and ASCII spaces at either end and blank lines are removed.
        assertEquals(listOf("第一行", "第二行"), SentenceSplitter.split("　第一行\n\n  第二行  "))
        val clause = "一二三四五六七八九十".repeat(3)
        // A 30-character clause is cut after its comma, while the short clause below is not, so
        // commas cut only long clauses.
        assertEquals(listOf("$clause，", "尾"), SentenceSplitter.split("$clause，尾"))
        assertEquals(listOf("短，尾"), SentenceSplitter.split("短，尾"))
        // A run with no break is cut hard at 120 characters.
        assertEquals(listOf(120, 10), SentenceSplitter.split("字".repeat(130)).map { it.length })
        val r = SentenceSplitter.splitWithRanges("好。好。")
        // Ranges are character offsets, end-exclusive: 好。 spans 0 to 2.
        assertEquals(listOf(0 to 2, 2 to 4), r.map { it.start to it.end })
    }

    @Test fun formatTimeEdges() {
        // Negative times show as 00:00, and seconds are rounded down.
        assertEquals("00:00", Playback.formatTime(-1))
        assertEquals("00:00", Playback.formatTime(999))
        assertEquals("00:59", Playback.formatTime(59_999))
        assertEquals("01:00", Playback.formatTime(60_000))
        assertEquals("59:59", Playback.formatTime(3_599_999))
        // Hours appear only from one hour on, and then without a leading zero.
        assertEquals("1:00:00", Playback.formatTime(3_600_000))
        assertEquals("2:00:05", Playback.formatTime(7_205_000))
    }
}
