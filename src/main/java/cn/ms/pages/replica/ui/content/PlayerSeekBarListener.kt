/*
 * While dragging, it previews the time in startTime. On release, it seeks playback to the bar's
 * progress.
 */
package cn.ms.pages.replica.ui.content

import android.widget.SeekBar
import android.widget.TextView
import cn.ms.pages.replica.ui.playback.Playback

/** 进度条拖动：拖动中预览时间，松手 seekTo */
class PlayerSeekBarListener(
    private val startTime: TextView?,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
        // Changes made in code rather than by the user leave the label to the progress updater.
        if (fromUser) startTime?.text = Playback.formatTime(progress.toLong())
    }

    override fun onStartTrackingTouch(sb: SeekBar?) {}
    override fun onStopTrackingTouch(sb: SeekBar?) {
        // A null bar seeks to 0.
        Playback.seekTo((sb?.progress ?: 0).toLong())
    }
}
