/*
 * Hosts a videobook simulation in a sandboxed WebView. The callback given to the superclass
 * injects a script that compacts the player controls and wraps media play() to expose a playing
 * probe. Once a second, a self-rescheduling tick asks that probe and reports changes to analytics.
 * Lifecycle pause or stop and an accepted ask from the page's vbBridge all pause the lesson.
 * dispose() tears this down and destroys the view.
 */
package com.ixdevia.student.spike.resources

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.ixdevia.student.spike.app.PilotAnalytics
import com.ixdevia.student.spike.ask.VideoAsk
import java.io.File

class VideobookWebView(
    context: Context,
    file: File,
    private val lifecycle: Lifecycle,
    onGone: () -> Unit,
    onAsk: ((VideoAsk) -> Unit)? = null,
) : SandboxWebView(
    context,
    file,
    onGone,
    {
        // Compacts the player controls and exposes a playing-state probe for telemetry.
        it.evaluateJavascript(
            """
(function() {
  if (document.getElementById('videobook-compact-controls')) return;
  const row = document.querySelector('.controls .transport');
  const speed = document.getElementById('speed');
  if (!row || !speed) return;
  row.insertBefore(speed, row.firstChild);
  const voice = document.getElementById('voice');
  if (voice) voice.hidden = true;
  const normal = speed.querySelector('option[value="1"]');
  if (normal) normal.textContent = '1\u00d7';
  const style = document.createElement('style');
  style.id = 'videobook-compact-controls';
  style.textContent = `
    .controls { padding:6px 10px max(8px,env(safe-area-inset-bottom)); }
    .controls .progress-row { margin-bottom:4px; }
    .controls .transport { grid-template-columns:70px 44px minmax(44px,1fr) 44px 76px; gap:6px; }
    .controls .transport > button, .controls .transport > select { min-height:44px; }
    .controls .transport > select { height:44px; font-size:12px; padding:3px; appearance:none; -webkit-appearance:none; background-image:none; text-align:center; text-align-last:center; }
    .controls .transport .ask { font-size:12px; white-space:nowrap; }
    .controls .secondary-row, .controls #voice { display:none !important; }
    @media (max-width:359px) {
      .controls #playLabel { position:absolute; width:1px; height:1px; overflow:hidden; clip-path:inset(50%); }
    }
  `;
  document.head.appendChild(style);
})();

(function() {
  if (window.boialPilotPlaying) return;
  const media = new Set();
  const play = HTMLMediaElement.prototype.play;
  HTMLMediaElement.prototype.play = function() { media.add(this); return play.apply(this, arguments); };
  window.boialPilotPlaying = function() {
    for (const el of document.querySelectorAll('audio,video')) media.add(el);
    for (const el of media) if (!el.paused && !el.ended && el.readyState >= 3) return true;
    return !!(window.speechSynthesis && speechSynthesis.speaking && !speechSynthesis.paused);
  };
})();
""",
            null,
        )
    },
) {
    private val bridgeSupported =
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
    // Once set, every later bridge message is ignored, so each view raises at most one ask.
    private var asked = false
    private var disposed = false
    // Last value sent to analytics, kept so that only changes are reported.
    private var telemetryPlaying = false

    private val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> if (!rendererGone) onResume()
            // Pause and stop both go through pauseLesson. updateTelemetry skips a repeated false,
            // so analytics sees the drop only once.
            Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> pauseLesson()
            else -> Unit
        }
    }

    private val telemetryTick = object : Runnable {
        override fun run() {
            // Returning without reposting ends the one-second loop for good.
            if (disposed || rendererGone) return
            // While not resumed, the page is not queried and playing is reported as false.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) updateTelemetry(false)
            else evaluateJavascript("!!(window.boialPilotPlaying && window.boialPilotPlaying())") {
                // The script result comes back as a JSON-encoded string, hence the comparison with
                // "true". The callback runs later, so disposal is checked again.
                if (!disposed) updateTelemetry(it == "true")
            }
            postDelayed(this, 1_000)
        }
    }

    init {
        if (bridgeSupported) {
            // The listener accepts messages from any origin. Non-string messages and null bodies
            // are dropped before anything is posted.
            WebViewCompat.addWebMessageListener(this, "vbBridge", setOf("*")) { view, message, origin, isMainFrame, _ ->
                if (message.type != WebMessageCompat.TYPE_STRING) return@addWebMessageListener
                val body = message.data ?: return@addWebMessageListener
                post {
                    // The posted block runs after a delay, so renderer, disposal and ask state are
                    // rechecked at that point.
                    if (rendererGone || disposed || asked) return@post
                    val ask = onAsk ?: return@post
                    VideoAsk.fromPage(body, isMainFrame, view.url, origin.toString())?.let {
                        // The flag is set before pausing and calling out, so a message arriving
                        // during the ask is already refused.
                        asked = true
                        pauseLesson()
                        ask(it)
                    }
                }
            }
        }
        lifecycle.addObserver(observer)
        post(telemetryTick)
        // A view created while the lifecycle is below resumed starts paused.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) pauseLesson()
    }

    private fun updateTelemetry(value: Boolean) {
        if (value == telemetryPlaying) return
        telemetryPlaying = value
        PilotAnalytics.mediaPlaying(value)
    }

    fun pauseForFeedback() {
        pauseLesson()
    }

    fun resumeAfterFeedback() {
        // This is guarded so that closing feedback while the app is backgrounded, disposed or
        // crashed does not restart playback.
        if (!disposed && !rendererGone && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            onResume()
        }
    }

    private fun pauseLesson() {
        // Telemetry drops to false even when the renderer is gone and nothing else can run.
        updateTelemetry(false)
        if (rendererGone) return
        // A synthetic visibilitychange is dispatched so page code may react, then every audio and
        // video element is paused.
        evaluateJavascript(
            "document.dispatchEvent(new Event('visibilitychange')); " +
                "document.querySelectorAll('audio,video').forEach(m => m.pause());",
            null,
        )
        onPause()
    }

    fun dispose() {
        // The flag goes first, so a pending tick, probe callback or posted bridge block sees it
        // and stops.
        disposed = true
        removeCallbacks(telemetryTick)
        updateTelemetry(false)
        lifecycle.removeObserver(observer)
        if (bridgeSupported) WebViewCompat.removeWebMessageListener(this, "vbBridge")
        // Playback is paused before the page stops loading and the view is destroyed. The view
        // cannot be used after this.
        pauseLesson()
        if (!rendererGone) stopLoading()
        removeAllViews()
        destroy()
    }
}
