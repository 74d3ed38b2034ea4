package com.ixdevia.student.spike.resources

import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ixdevia.student.spike.app.PilotOverlay
import com.ixdevia.student.spike.ask.VideoAsk
import com.ixdevia.student.spike.feedback.FeedbackContext
import com.ixdevia.student.spike.feedback.FeedbackLaunch
import com.ixdevia.student.spike.feedback.FeedbackMenu
import com.ixdevia.student.spike.feedback.FeedbackUi
import com.ixdevia.student.spike.ui.icons.BookReaderIcons
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.BoialHeader
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.GreyLine
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.sheet.SheetSystemBars
import com.ixdevia.student.spike.ui.theme.Bl
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Full-screen videobook dialog that plays a verified offline HTML payload in a WebView. */
@Composable
fun VideobookSheet(scope: ResScope, view: ResView, onClose: () -> Unit, onAsk: ((VideoAsk) -> Unit)? = null) {
    PilotOverlay("videobook", "Videobook", view.res.id)
    val res = view.res
    // PilotOverlay is called before the payload check, so it runs even for a resource whose
    // payload is not an HtmlSim.
    val sim = res.payload as? ResPayload.HtmlSim ?: return
    val colors = Bl.colors
    val downloads by ResourceDownloads.states.collectAsState()
    // The downloads map is keyed by content hash, so dl is null when no download state exists for
    // this payload's sim.sha256.
    val dl = downloads[sim.sha256]
    // verified, attempted and rejected are remembered per sim.sha256, so moving to another payload
    // resets all three instead of carrying over the previous lesson's check.
    var verified by remember(sim.sha256) { mutableStateOf<File?>(null) }
    var attempted by remember(sim.sha256) { mutableStateOf(false) }
    var rejected by remember(sim.sha256) { mutableStateOf(false) }
    // installed is a key of both effects below, so a change reported by scope.has makes
    // verification run again.
    val installed = scope.has(sim.sha256); val context = LocalContext.current
    LaunchedEffect(sim.sha256, installed) {
        // attempted is cleared before the IO check so the UI shows the opening line, not the
        // download prompt, while a re-check is in flight.
        attempted = false
        verified = withContext(Dispatchers.IO) { Media.attach(context).verified(sim.sha256) }
        // rejected is only updated when the scope lists the payload as installed: installed but
        // not verified by Media means the local copy was refused. When not installed, rejected
        // keeps its value for this hash.
        if (installed) rejected = verified == null
        attempted = true
    }
    // The auto-download runs only after a finished check found no verified file and the scope does
    // not list the payload as installed. For example, attempted true, verified null, installed
    // false and dl null leads to a SIM download request of sim.bytes.
    LaunchedEffect(sim.sha256, attempted, installed) {
        if (!attempted || verified != null || installed) return@LaunchedEffect
        // downloads is not an effect key, so a change in download state alone does not re-run this
        // effect; the current state is read when it runs.
        val current = downloads[sim.sha256]
        // An existing Running, Queued or Failed entry stops the auto-enqueue, so a Failed download
        // is never retried here and waits for the download button.
        if (current is DlState.Running || current is DlState.Queued || current is DlState.Failed) return@LaunchedEffect
        // attach comes before clear and enqueue, in the same order as the button handler below,
        // and the request is then reported to ResourceEvents with scope.net.
        ResourceDownloads.attach(context); ResourceDownloads.clear(sim.sha256)
        ResourceDownloads.enqueue(DlRequest(sim.sha256, sim.bytes, MediaPurpose.SIM, scope.paperId, res.id, null))
        ResourceEvents.download(res, null, sim.bytes, scope.net)
    }
    // usePlatformDefaultWidth false lets the dialog span the full width, and
    // decorFitsSystemWindows false lets it draw behind the system bars, which is why the column
    // applies navigationBarsPadding.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        SheetSystemBars(colors.dark)
        VideobookKeepAwake()
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // webView tracks the live WebView so the feedback effect can pause and resume it; the
        // factory sets it and onRelease clears it.
        var webView by remember { mutableStateOf<VideobookWebView?>(null) }
        val feedback by FeedbackUi.launch.collectAsState()
        // The effect re-runs when either the feedback launch or the WebView changes, so a WebView
        // created while feedback is open is paused too.
        LaunchedEffect(feedback, webView) { syncVideobookFeedback(feedback, webView) }
        // A refused load bumps the revision so a fresh WebView is created.
        var webRevision by remember(sim.sha256) { mutableIntStateOf(0) }
        Column(Modifier.fillMaxSize().background(colors.card).navigationBarsPadding().testTag("res-videobook-full")) {
            BoialHeader(divider = false) {
                FeedbackMenu(
                    FeedbackContext("videobook", res.title, scope.paperId, null, res.id),
                    BookReaderIcons.more,
                    "ভিডিওবুকের মেনু",
                )
                BlIconButton(BlIcons.x, "শুনে শিখি বন্ধ করো", onClose, Modifier.testTag("res-videobook-exit"))
            }
            val opened = verified
            // There are three branches: verification still pending, a verified file to play, or no
            // verified file, where download progress or the download button is shown.
            if (!attempted) {
                GreyLine("পাঠটি খুলছে…", Modifier.padding(16.dp))
            } else if (opened != null) {
                // When onGone bumps webRevision, the keyed block leaves composition, onRelease
                // disposes the old view and a new VideobookWebView is built on the same verified
                // file.
                key(sim.sha256, webRevision) {
                    // onRelease nulls webView only if it still points at the released instance, so
                    // a view that a newer factory call already assigned is kept.
                    AndroidView(
                        { context ->
                            VideobookWebView(
                                context,
                                opened,
                                lifecycle,
                                onGone = { webRevision += 1 },
                                onAsk = onAsk,
                            ).also { webView = it }
                        },
                        Modifier.fillMaxWidth().weight(1f).testTag("res-videobook-web"),
                        onRelease = {
                            if (webView === it) webView = null
                            it.dispose()
                        },
                        update = { w -> w.setBackgroundColor(colors.card.toArgb()) },
                    )
                }
            } else {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    when {
                        // Running shows its pct, Queued while waiting for Wi-Fi gets its own line,
                        // and any other Queued state shows 0 percent.
                        dl is DlState.Running -> GreyLine(ResourceCopy.videobookDownloading(ResourceText.n(dl.pct)))
                        dl is DlState.Queued && dl.waitingWifi -> GreyLine("নেট এলে নামবে")
                        dl is DlState.Queued -> GreyLine(ResourceCopy.videobookDownloading(ResourceText.n(0)))
                        else -> {
                            // The rejected line and the Failed line can both appear above the
                            // button.
                            if (rejected) GreyLine("পাঠটি খোলা গেল না। আবার নামি\u09dfে চেষ্টা করো।")
                            if (dl is DlState.Failed) GreyLine("নামানো গেল না · পরে আবার চেষ্টা করো")
                            // The button clears any earlier state before enqueuing, which is how a
                            // Failed download gets retried.
                            CleanCta(ResourceCopy.videobookDownload(ResourceText.mb(sim.bytes)), {
                                ResourceDownloads.attach(context); ResourceDownloads.clear(sim.sha256)
                                ResourceDownloads.enqueue(DlRequest(sim.sha256, sim.bytes, MediaPurpose.SIM, scope.paperId, res.id, null))
                                ResourceEvents.download(res, null, sim.bytes, scope.net)
                            }, Modifier.fillMaxWidth(), icon = BlIcons.download, testTag = "res-videobook-dl")
                        }
                    }
                }
            }
        }
    }
}

/** The lesson pauses while the feedback sheet is open over it and resumes once it closes. */
private fun syncVideobookFeedback(feedback: FeedbackLaunch?, webView: VideobookWebView?) {
    // A null feedback means no feedback sheet is open; a null webView makes either call do
    // nothing.
    if (feedback != null) webView?.pauseForFeedback() else webView?.resumeAfterFeedback()
}

/**
 * Sets FLAG_KEEP_SCREEN_ON on the dialog's window and, on dispose, removes it only if this effect
 * was the one that added it.
 */
@Composable
private fun VideobookKeepAwake() {
    val view = LocalView.current
    DisposableEffect(view) {
        var prompt: Window? = null
        var owned = false
        val attach = Runnable {
            // Walks up from the view through its parents to the first DialogWindowProvider; if
            // none is found, prompt stays null and no flag is touched.
            prompt = generateSequence(view) { it.parent as? View }
                .filterIsInstance<DialogWindowProvider>().firstOrNull()?.window
            prompt?.let {
                // owned records whether the flag was absent beforehand, so disposal never clears a
                // keep-awake flag set elsewhere.
                owned = (it.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0
                it.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
        view.post(attach)
        // removeCallbacks cancels the lookup if disposal comes before it ran; in that case owned
        // is still false and nothing is cleared.
        onDispose { view.removeCallbacks(attach); if (owned) prompt?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
}

/**
 * The script moves the speed select to the front of the transport row, hides the voice control and
 * injects a compact style. It returns early if its style element already exists or if the row or
 * speed element is missing, so running it twice changes nothing. At widths of 359px or less, the
 * play label is only visually hidden.
 */
const val COMPACT_VIDEOBOOK_CONTROLS = """
(function() {
  if (document.getElementById('videobook-compact-controls')) return;
  const row = document.querySelector('.controls .transport');
  const speed = document.getElementById('speed');
  if (!row || !speed) return;
  row.insertBefore(speed, row.firstChild);
  const voice = document.getElementById('voice');
  if (voice) voice.hidden = true;
  const normal = speed.querySelector('option[value="1"]');
  if (normal) normal.textContent = '1×';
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
"""

/**
 * The script wraps HTMLMediaElement.prototype.play to remember every element that has played and
 * defines window.boialPilotPlaying; the early return keeps play from being wrapped twice. The
 * function returns true when any tracked or present audio or video is unpaused, not ended and at
 * readyState 3 or more, otherwise when speech synthesis is speaking and not paused.
 */
private const val PILOT_VIDEOBOOK_PLAYBACK = """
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
"""
