/*
 * Persists playback speed and sleep-timer settings through Prefs under fixed keys, with defaults
 * of 1.0x speed, 0 minutes, no armed deadline (0) and auto-sleep off. Speed cycling and label
 * formatting are pure functions over SPEED_STEPS that read no stored state.
 */
package cn.ms.pages.replica.feature.playback

import android.content.Context
import cn.ms.pages.replica.ui.settings.Prefs
import kotlin.math.abs

object PlayerPrefs {
    private const val KEY_RATE = "boFangSuLv"
    private const val KEY_SLEEP_MINUTES = "dingShiFenZhong"
    private const val KEY_SLEEP_END_AT = "dingShiEndAt"
    private const val KEY_AUTO_SLEEP = "ziDongDingShi"

    /**
     * Array order is the cycle order used by nextRate, wrapping from 3.0 back to 0.75.
     */
    val SPEED_STEPS = floatArrayOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 3.0f)

    fun rate(context: Context): Float = Prefs.getFloat(context, KEY_RATE, 1.0f)

    fun setRate(context: Context, value: Float) {
        Prefs.setFloat(context, KEY_RATE, value)
    }

    /**
     * Matches within 0.01 so float drift still hits a step, e.g. 3.0 is index 5, (5+1)%6 gives
     * 0.75; an unlisted rate such as 1.1 also yields 0.75.
     */
    fun nextRate(current: Float): Float {
        val i = SPEED_STEPS.indexOfFirst { abs(it - current) < 0.01f }
        return SPEED_STEPS[if (i >= 0) (i + 1) % SPEED_STEPS.size else 0]
    }

    /**
     * Whole rates drop the decimal: 2.0 gives "2x", 1.25 gives "1.25x".
     */
    fun label(rate: Float): String =
        (if (rate == rate.toInt().toFloat()) rate.toInt().toString() else rate.toString()) + "x"

    fun sleepMinutes(context: Context): Int = Prefs.getInt(context, KEY_SLEEP_MINUTES, 0)

    fun setSleepMinutes(context: Context, minutes: Int) {
        Prefs.setInt(context, KEY_SLEEP_MINUTES, minutes)
    }

    /** epoch ms when the sleep timer fires; 0 = none armed. */
    fun sleepEndAt(context: Context): Long = Prefs.getLong(context, KEY_SLEEP_END_AT, 0L)

    fun setSleepEndAt(context: Context, at: Long) {
        Prefs.setLong(context, KEY_SLEEP_END_AT, at)
    }

    fun autoSleep(context: Context): Boolean = Prefs.getBool(context, KEY_AUTO_SLEEP, false)

    fun setAutoSleep(context: Context, on: Boolean) {
        Prefs.setBool(context, KEY_AUTO_SLEEP, on)
    }
}
