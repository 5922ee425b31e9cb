/*
 * Holds at most one pending pause on the main-looper handler. arm stores the minutes and an epoch
 * deadline in PlayerPrefs, then posts fire; restore reposts from a stored future deadline or
 * clears a stale one. When fire runs, it clears the deadline, pauses Playback and shows a toast.
 * appContext is set only by arm or restore, so without one of them first fire just zeroes endsAt.
 */
package cn.ms.pages.replica.feature.playback

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import cn.ms.pages.replica.ui.playback.Playback

/**
 * Sleep timer. The deadline persists to [PlayerPrefs] (epoch ms) so it can be restored later;
 * on expiry it pauses playback.
 */
object SleepTimer {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * While null, fire skips clearing prefs, pausing and toasting.
     */
    @Volatile private var appContext: Context? = null
    private var endsAt = 0L

    private val fire = Runnable {
        endsAt = 0L
        Log.i("SleepTimer", "定时到点：暂停播放")
        appContext?.let {
            PlayerPrefs.setSleepEndAt(it, 0L)
            Playback.pause()
            Toast.makeText(it, "定时结束，已暂停", Toast.LENGTH_LONG).show()
        }
    }

    /** Re-arm the timer from a persisted deadline. */
    fun restore(context: Context) {
        appContext = context.applicationContext
        val at = PlayerPrefs.sleepEndAt(context)
        if (at > System.currentTimeMillis()) {
            endsAt = at
            // Delay is taken from now, and schedule raises it to at least 1 s.
            schedule(at - System.currentTimeMillis())
        } else if (at != 0L) {
            // A deadline already passed is wiped so it is not restored again.
            PlayerPrefs.setSleepEndAt(context, 0L)
        }
    }

    /** Arm for [minutes] from now, or cancel when <= 0. */
    fun arm(context: Context, minutes: Int) {
        appContext = context.applicationContext
        // Dropping any pending fire first makes re-arming replace the old deadline, not add a
        // second one.
        handler.removeCallbacks(fire)
        if (minutes <= 0) {
            endsAt = 0L
            PlayerPrefs.setSleepEndAt(context, 0L)
            return
        }
        PlayerPrefs.setSleepMinutes(context, minutes)
        Log.i("SleepTimer", "定时启动：$minutes 分钟")
        // For 30 minutes the deadline is now + 1,800,000 ms.
        val at = System.currentTimeMillis() + minutes * 60_000L
        endsAt = at
        PlayerPrefs.setSleepEndAt(context, at)
        schedule(minutes * 60_000L)
    }

    fun cancel(context: Context) = arm(context, 0)

    /**
     * Yields 0 when unarmed or once the deadline has passed.
     */
    fun remainingMs(): Long = if (endsAt > 0L) (endsAt - System.currentTimeMillis()).coerceAtLeast(0L) else 0L

    fun isArmed(): Boolean = remainingMs() > 0L

    /** Human label of remaining time: "1小时30分" / "45分" / "" when inactive. */
    fun remainingLabel(): String {
        val ms = remainingMs()
        if (ms <= 0L) return ""
        // Rounds up to whole minutes: 90,000 ms becomes 149,999 / 60,000 = 2, shown as "2分".
        val totalMin = (ms + 59_999L) / 60_000L
        val h = totalMin / 60
        val m = totalMin % 60
        return when {
            h > 0 && m > 0 -> "${h}小时${m}分"
            h > 0 -> "${h}小时"
            else -> "${m}分"
        }
    }

    private fun schedule(delayMs: Long) {
        handler.removeCallbacks(fire)
        handler.postDelayed(fire, delayMs.coerceAtLeast(1_000L))
    }
}
