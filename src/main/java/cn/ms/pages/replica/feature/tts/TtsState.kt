/*
 * Engine lifecycle states; isActive counts PREPARING, PLAYING and PAUSED.
 */
package cn.ms.pages.replica.feature.tts

/**
 * TTS 引擎状态。
 */
enum class TtsState { IDLE, PREPARING, PLAYING, PAUSED, ERROR;
    fun isActive(): Boolean = this == PLAYING || this == PAUSED || this == PREPARING
}
