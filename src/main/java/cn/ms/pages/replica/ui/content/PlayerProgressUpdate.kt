/*
 * Pushes a position, duration and playing flag into the player bar views. Any view that is null is
 * skipped.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import cn.ms.pages.replica.R
import cn.ms.pages.replica.ui.playback.Playback

/** 把播放器条刷成当前状态；界面已结束或销毁时跳过 */
internal class PlayerProgressUpdate(
    private val activity: Activity,
    private val startTime: TextView?,
    private val endTime: TextView?,
    private val seek: SeekBar?,
    private val state: TextView?,
    private val play: ImageView?,
) : (Long, Long, Boolean) -> Unit {
    override fun invoke(pos: Long, dur: Long, playing: Boolean) {
        // Late callbacks after the page closes must not touch its views.
        if (activity.isFinishing || activity.isDestroyed) return
        startTime?.text = Playback.formatTime(pos)
        endTime?.text = Playback.formatTime(dur)
        // max and progress take the same units as pos and dur. PlayerSeekBarListener hands that
        // progress back to Playback.seekTo. toInt keeps only the low 32 bits.
        seek?.max = dur.toInt()
        seek?.progress = pos.toInt()
        state?.text = if (playing) "播放中" else "已暂停"
        // Dims the play button to 55% opacity while paused.
        play?.alpha = if (playing) 1f else 0.55f
        play?.setImageResource(if (playing) R.drawable.t_zan_ting_hui else R.drawable.t1_bo)
    }
}
