/*
 * Wraps one shared MediaController that connects to PlaybackService and plays one of three bundled
 * MP3 assets, chosen by chapter number. connect must report true before prepare and the controls
 * do anything; until then each control call does nothing and the queries return defaults (position
 * 0, duration -1, not playing). The controller is set on the main executor when the async build
 * finishes and is cleared by release, which also releases the stored future.
 */
package cn.ms.pages.replica.ui.playback

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture

/**
 * 本地音频引擎。通过 MediaController 连接 [PlaybackService]，对外提供简单的播放控制。
 * 所有 URI 写为 `asset:///audio/<track>.mp3`。
 */
object AudioEngine {

    private const val TAG = "AudioEngine"

    // 内置 3 条预置音频，按章节序号轮换
    private val BEDS = arrayOf(
        "asset:///audio/bed1.mp3",
        "asset:///audio/bed2.mp3",
        "asset:///audio/bed3.mp3"
    )

    /**
     * Volatile so other threads see the value written on the main executor; null means not yet
     * connected, failed, or released.
     */
    @Volatile private var controller: MediaController? = null
    /**
     * Kept so release can free a connection whose build has not finished yet.
     */
    private var future: ListenableFuture<MediaController>? = null

    fun controller(): MediaController? = controller

    fun connect(context: Context, onReady: (Boolean) -> Unit) {
        // Already connected: reports success at once instead of building a second controller.
        if (controller != null) {
            onReady(true)
            return
        }
        val app = context.applicationContext
        // Catches synchronous failures while building the token or the controller builder; those
        // report false through onFailure below.
        runCatching {
            val token = SessionToken(app, ComponentName(app, PlaybackService::class.java))
            val f = MediaController.Builder(app, token).buildAsync()
            future = f
            f.addListener(
                {
                    // The listener runs only after the future completes, so get() returns or
                    // throws at once; a failure leaves controller null and onReady gets false.
                    controller = runCatching { f.get() }
                        .onFailure { Log.w(TAG, "controller failed", it) }
                        .getOrNull()
                    onReady(controller != null)
                },
                ContextCompat.getMainExecutor(app)
            )
        }.onFailure {
            Log.w(TAG, "connect failed", it)
            onReady(false)
        }
    }

    /**
     * 根据 chapterIndex 选择本地 MP3，准备播放并应用初始速度。
     */
    fun prepare(chapterIndex: Int, title: String, artist: String, speed: Float) {
        val c = controller ?: return
        // Keeps the index in 0..2 even for negative input: -1 gives ((-1 % 3) + 3) % 3 = 2, and 4
        // gives 1.
        val idx = ((chapterIndex % BEDS.size) + BEDS.size) % BEDS.size
        val item = MediaItem.Builder()
            .setUri(Uri.parse(BEDS[idx]))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setArtist(artist)
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .build()
            )
            .build()
        c.setMediaItem(item)
        // Speed is clamped to 0.5–3.0, so 4.0 plays at 3.0; setSpeed uses the same range.
        c.setPlaybackParameters(PlaybackParameters(speed.coerceIn(0.5f, 3.0f)))
        c.prepare()
    }

    fun play() = controller?.play()
    fun pause() = controller?.pause()

    fun seekTo(ms: Long) = controller?.seekTo(ms.coerceAtLeast(0))

    fun setSpeed(speed: Float) {
        controller?.setPlaybackParameters(PlaybackParameters(speed.coerceIn(0.5f, 3.0f)))
    }

    fun positionMs(): Long = controller?.currentPosition ?: 0L

    fun durationMs(): Long {
        val c = controller ?: return -1L
        // A duration that is not positive, as before the media is prepared, is reported as -1, the
        // same as having no controller.
        return if (c.duration > 0) c.duration else -1L
    }

    fun isPlaying(): Boolean = controller?.isPlaying ?: false
    fun isEnded(): Boolean = controller?.playbackState == Player.STATE_ENDED

    /**
     * After this a new connect builds a fresh controller, because controller is null again.
     */
    fun release() {
        future?.let { runCatching { MediaController.releaseFuture(it) } }
        future = null
        controller = null
    }
}
