/*
 * Drives one ExoPlayer at a time and publishes playback as VideoUi snapshots through a StateFlow.
 * load builds the player over a URI. File URIs read through ProtectedMediaDataSource; other URIs
 * use an HTTP source carrying ContentAccess headers. attach can run before or after load, because
 * the surface is stored and applied when the player is built. A player listener and a 250 ms
 * main-looper tick keep playing, buffering, position, duration, ended and error current. release
 * discards the player and clears the source, so the next load always rebuilds.
 */
package com.ixdevia.student.spike.resources

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.ixdevia.student.spike.delivery.ContentAccess
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Wraps one ExoPlayer; everything observable is a StateFlow. The surface may attach before
 *  the source exists; we store it and attach it the moment [load] creates the player. */
class VideoController(private val context: Context) {
    /**
     * Non-null only between load and release; each control method returns early while it is null.
     */
    private var player: ExoPlayer? = null
    private var surface: SurfaceView? = null
    private var source: Uri? = null
    private var pendingSeekMs: Long = 0

    private val ui = MutableStateFlow(VideoUi())
    val state: StateFlow<VideoUi> = ui.asStateFlow()

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself every 250 ms only while isPlaying, so it stops by itself after a pause;
     * onIsPlayingChanged starts it again.
     */
    private val tick = object : Runnable {
        override fun run() {
            val p = player ?: return
            // The player reports a negative duration until it is known, so the last positive durMs
            // is kept instead.
            ui.value = ui.value.copy(posMs = p.currentPosition.coerceAtLeast(0), durMs = p.duration.takeIf { it > 0 } ?: ui.value.durMs)
            if (p.isPlaying) handler.postDelayed(this, 250)
        }
    }

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            ui.value = ui.value.copy(playing = isPlaying)
            // Removing before posting leaves at most one tick chain alive when playing flips
            // quickly.
            handler.removeCallbacks(tick)
            if (isPlaying) handler.post(tick)
        }
        override fun onPlaybackStateChanged(state: Int) {
            val p = player ?: return
            ui.value = ui.value.copy(
                buffering = state == Player.STATE_BUFFERING,
                posMs = p.currentPosition.coerceAtLeast(0),
                durMs = p.duration.takeIf { it > 0 } ?: ui.value.durMs,
                ended = state == Player.STATE_ENDED,
            )
        }
        override fun onPlayerError(error: PlaybackException) {
            // error holds the HTTP status for a bad response, e.g. 403, and 0 for every other
            // failure; load resets it to null.
            val code = (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode ?: 0
            ui.value = ui.value.copy(playing = false, buffering = false, error = code)
        }
    }

    /** Build (or swap to) a player over [uri], remembering the intended start position. */
    fun load(uri: Uri, startMs: Long) {
        // The same URI with a live player is a no-op, so repeated calls don't restart playback.
        if (source == uri && player != null) return
        release(keepPosition = false)
        source = uri
        pendingSeekMs = startMs
        val http = DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(ContentAccess.headers())
            .setConnectTimeoutMs(8_000)
            .setReadTimeoutMs(15_000)
            .setAllowCrossProtocolRedirects(false)
        val factory = if (uri.scheme == "file") {
            DataSource.Factory { ProtectedMediaDataSource(Media.attach(context)) }
        } else {
            DefaultDataSource.Factory(context, http)
        }
        val p = ExoPlayer.Builder(context).setMediaSourceFactory(DefaultMediaSourceFactory(factory)).build()
        p.addListener(listener)
        // Applies a surface that was attached before load.
        surface?.let { p.setVideoSurfaceView(it) }
        p.setMediaItem(MediaItem.fromUri(uri))
        // Carries the chosen speed across player rebuilds.
        p.setPlaybackSpeed(ui.value.speed)
        p.prepare()
        if (startMs > 0) p.seekTo(startMs)
        player = p
        ui.value = ui.value.copy(posMs = startMs, ended = false, error = null)
    }

    /** Attach (or detach with null) the render surface. Safe before/after [load]. */
    fun attach(view: SurfaceView?) {
        val old = surface
        surface = view
        val p = player ?: return
        // The identity check keeps a reattached same view from being cleared.
        if (old != null && old !== view) p.clearVideoSurfaceView(old)
        view?.let { p.setVideoSurfaceView(it) }
    }

    fun play() {
        val p = player ?: return
        // Playing after the end restarts from 0, whether the ended flag or the player state
        // reports it.
        if (ui.value.ended || p.playbackState == Player.STATE_ENDED) p.seekTo(0)
        p.play()
        ui.value = ui.value.copy(ended = false, started = true)
    }

    fun pause() { player?.pause() }

    fun toggle() { if (ui.value.playing) pause() else play() }

    fun seekTo(ms: Long) {
        val p = player ?: return
        val dur = p.duration.takeIf { it > 0 } ?: ui.value.durMs
        // With dur 60000, ms 75000 becomes 60000 and -5000 becomes 0; with unknown duration only
        // the lower bound applies.
        val t = if (dur > 0) ms.coerceIn(0, dur) else ms.coerceAtLeast(0)
        p.seekTo(t)
        ui.value = ui.value.copy(posMs = t, ended = false, started = true)
    }

    /**
     * Uses the live playhead, so skip(-10000) at 4000 ms clamps to 0.
     */
    fun skip(deltaMs: Long) = seekTo((player?.currentPosition ?: ui.value.posMs) + deltaMs)

    fun speed(x: Float) { player?.setPlaybackSpeed(x); ui.value = ui.value.copy(speed = x) }

    fun retry() {
        val u = source ?: return
        val resume = ui.value.posMs
        // Clearing source defeats load's same-URI shortcut. load then releases the failed player
        // and rebuilds at the last published position.
        source = null
        load(u, resume)
        play()
    }

    /** Live playhead. */
    val positionMs: Long get() = player?.currentPosition ?: ui.value.posMs

    /** Tear down. [keepPosition] captures the resume point before discarding the player. */
    fun release(keepPosition: Boolean = true) {
        // Removed first, so no tick polls a player being released.
        handler.removeCallbacks(tick)
        val p = player ?: return
        val at = p.currentPosition
        p.removeListener(listener)
        surface?.let { p.clearVideoSurfaceView(it) }
        p.release()
        player = null
        source = null
        // Speed, started and error are left as they are.
        ui.value = ui.value.copy(playing = false, buffering = false, posMs = if (keepPosition) at else 0)
    }

    val loaded: Boolean get() = player != null

    fun localUri(f: File): Uri = Uri.fromFile(f)
}
