/*
 * Persists ReaderSettings in a private SharedPreferences file, one key per field. load reads every
 * key with the same defaults as the data class and clamps the result, and save clamps again before
 * writing. update chains load, a caller transform and save, so each change starts from the stored
 * values, not from a cached copy. No state is kept beyond the preferences handle.
 */
package cn.ms.pages.replica.feature.reader

import android.content.Context
import android.content.SharedPreferences

/**
 * 简易 SharedPreferences 写穿存储 —— 用 [update] 改一项就立刻落盘。
 */
class ReaderSettingsStore(context: Context) {

    /**
     * The application context is used so the store holds no reference to an Activity passed in.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Missing keys fall back to the data-class defaults, and out-of-range stored values are
     * clamped on the way out; e.g. a stored font size of 8 loads as 12.
     */
    fun load(): ReaderSettings = ReaderSettings(
        fontSizeSp = prefs.getInt(KEY_FONT, 20),
        lineSpacingMult = prefs.getFloat(KEY_LINE, 1.5f),
        paragraphSpacingDp = prefs.getInt(KEY_PARA, 8),
        horizontalPaddingDp = prefs.getInt(KEY_PAD_H, 20),
        verticalPaddingDp = prefs.getInt(KEY_PAD_V, 12),
        backgroundIndex = prefs.getInt(KEY_BG, ReaderTheme.WHITE.id),
        pageMode = prefs.getInt(KEY_PAGE_MODE, ReaderSettings.PAGE_MODE_HORIZONTAL),
        hideStatusBar = prefs.getBoolean(KEY_HIDE_BAR, false),
        keepScreenOn = prefs.getBoolean(KEY_KEEP_ON, false),
        ttsSpeed = prefs.getFloat(KEY_TTS_SPEED, 1.0f),
        ttsPitch = prefs.getFloat(KEY_TTS_PITCH, 1.0f),
        autoReadIntervalMs = prefs.getLong(KEY_AUTO_MS, 15_000L),
    ).clamped()

    fun save(settings: ReaderSettings) {
        val s = settings.clamped()
        prefs.edit().apply {
            putInt(KEY_FONT, s.fontSizeSp)
            putFloat(KEY_LINE, s.lineSpacingMult)
            putInt(KEY_PARA, s.paragraphSpacingDp)
            putInt(KEY_PAD_H, s.horizontalPaddingDp)
            putInt(KEY_PAD_V, s.verticalPaddingDp)
            putInt(KEY_BG, s.backgroundIndex)
            putInt(KEY_PAGE_MODE, s.pageMode)
            putBoolean(KEY_HIDE_BAR, s.hideStatusBar)
            putBoolean(KEY_KEEP_ON, s.keepScreenOn)
            putFloat(KEY_TTS_SPEED, s.ttsSpeed)
            putFloat(KEY_TTS_PITCH, s.ttsPitch)
            putLong(KEY_AUTO_MS, s.autoReadIntervalMs)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a load() right after this sees the new values.
            apply()
        }
    }

    /**
     * block receives the freshly loaded settings; e.g. { it.copy(ttsSpeed =
     * ReaderSettings.faster(it.ttsSpeed)) } turns a stored 1.0 into 1.25, which is saved and
     * returned.
     */
    fun update(block: (ReaderSettings) -> ReaderSettings): ReaderSettings {
        val newSettings = block(load()).clamped()
        save(newSettings)
        return newSettings
    }

    private companion object {
        const val PREFS_NAME = "reader_settings"
        const val KEY_FONT = "font_size_sp"
        const val KEY_LINE = "line_spacing_mult"
        const val KEY_PARA = "paragraph_spacing_dp"
        const val KEY_PAD_H = "padding_h_dp"
        const val KEY_PAD_V = "padding_v_dp"
        const val KEY_BG = "background_index"
        const val KEY_PAGE_MODE = "page_mode"
        const val KEY_HIDE_BAR = "hide_status_bar"
        const val KEY_KEEP_ON = "keep_screen_on"
        const val KEY_TTS_SPEED = "tts_speed"
        const val KEY_TTS_PITCH = "tts_pitch"
        const val KEY_AUTO_MS = "auto_read_interval_ms"
    }
}
