/*
 * Hosts the ExoPlayer behind the MediaSession that AudioEngine connects to. onCreate builds the
 * player and session, onGetSession gives that one session to every controller, and onDestroy
 * releases the player and then the session. The player takes audio focus, is tagged as speech, and
 * pauses when output becomes noisy.
 */
package cn.ms.pages.replica.ui.playback

import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * MediaSession 后台播放服务。负责：
 * - 路由后台音频
 * - 任务被移除时，仅在正在播放时保持服务运行
 */
class PlaybackService : MediaSessionService() {

    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                /* handleAudioFocus = */ true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        // With repeat off, playback stops at the end of the track and reaches STATE_ENDED, which
        // AudioEngine.isEnded checks.
        player.repeatMode = Player.REPEAT_MODE_OFF
        session = MediaSession.Builder(this, player)
            .setId("longniu-replica-playback")
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // 正在播放时保持服务，否则停止服务。
        val p = session?.player ?: run { stopSelf(); return }
        if (!p.isPlaying) stopSelf()
    }

    override fun onDestroy() {
        session?.run {
            // The player was created in onCreate, so it is released here together with the
            // session.
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }
}
