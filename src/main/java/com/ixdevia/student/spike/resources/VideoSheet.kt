/*
 * Shows one video resource in a sheet and handles picking a source, playing it through a
 * VideoController, saving watch progress, and offering fullscreen, captions, parts and downloads.
 * VideoSheet owns the state: the controller for each resource id, the player state collected from
 * it, cellular consent, fullscreen, cues and the resume prompt. It passes these as State holders
 * to VideoSheetBody and VideoStage, which call back into start. Playback begins only through
 * startPlayback, which tries a verified local file first and a remote URL second, then loads and
 * plays. Progress goes through ResProgressRules and ResourceProgress every five seconds while
 * playing, on stop and at the end. VideoStage and DownloadStatus each pick one view from a fixed
 * order of checks.
 */
package com.ixdevia.student.spike.resources

import com.ixdevia.student.spike.ui.icons.ResourceIcons
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ixdevia.student.spike.app.PilotAnalytics
import com.ixdevia.student.spike.app.PilotOverlay
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.sheet.BlSheet
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BookTokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import android.view.SurfaceView
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.ixdevia.student.spike.ui.icons.BlIcons
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.ixdevia.student.spike.ui.TactileColors
import com.ixdevia.student.spike.ui.TactileSurface
import com.ixdevia.student.spike.ui.clean.cleanInk
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.foundation.layout.IntrinsicSize
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.CleanRow

/**
 * Draws nothing for a resource whose payload is not a video. It works out the offline and
 * cellular-wait gates, loads caption cues, wires the effects that save progress and report events,
 * then hands everything to VideoSheetBody. Fullscreen is a separate Dialog that drives the same
 * controller.
 */
@Composable
fun VideoSheet(
    scope: ResScope,
    view: ResView,
    from: String,
    startAt: Int?,
    onBack: (Int) -> Unit,
    onAsk: () -> Unit,
    onOpen: (ResView) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val colors = Bl.colors
    val res = view.res
    // Returning here skips every effect and state below, so a non-video resource gets no
    // controller and no lifecycle observer.
    val video = res.payload as? ResPayload.Video ?: return
    // Keyed on res.id, so opening another resource builds a new controller; the DisposableEffect
    // keyed on res.id releases the old one. It is given the application context rather than the
    // composable's context.
    val controller = remember(res.id) { VideoController(context.applicationContext) }
    // The State object itself is passed down to VideoSheetBody, and `player` is the delegated
    // value this composable reads, so every emission of controller.state recomposes the sheet.
    val playerState = controller.state.collectAsState()
    val player by playerState
    val coroutineScope = rememberCoroutineScope()
    val media = remember(context) { Media.attach(context) }
    // Null when nothing is stored for this resource; otherwise the progress that
    // ResProgressRules.current derives from the stored record.
    val saved = scope.progress[res.id]?.let { ResProgressRules.current(res, it) }
    // 410 from the player means the video was taken down
    val withdrawn = (scope.set?.let { scope.view(res.id) == null } ?: false) || player.error == 410
    // Cellular consent resets for each resource id, while fullscreen and transcript visibility are
    // remembered without keys and so last for as long as this composable stays in composition.
    val cellAllowedState = remember(res.id) { mutableStateOf(false) }
    var cellAllowed by cellAllowedState
    val fullscreenState = remember { mutableStateOf(false) }
    var fullscreen by fullscreenState
    val showTranscriptState = remember { mutableStateOf(false) }
    // Opened at a start position, the sheet plays from there and asks nothing about resuming.
    val resumePromptState = remember(res.id) { mutableStateOf(startAt != null) }
    val total = video.durationSec
    // Non-null only when a file for this resource is already on the phone; everything below treats
    // that as onPhone.
    val local = scope.localVideo(res)
    val onPhone = local != null
    val net = scope.net
    val settings = scope.settings
    // A file on the phone plays whatever the network, so offline only applies to streaming with
    // Net.OFF.
    val offline = !onPhone && net == Net.OFF
    // For example, streaming on Net.CELL with saver on and no consent yet gives true; the cell-OK
    // button sets cellAllowed and clears the wait.
    val cellWait = !onPhone && net == Net.CELL && settings.saver && !cellAllowed
    // Only the first caption track is ever loaded or shown.
    val caption = video.captions.firstOrNull()
    val cuesState = remember(res.id) { mutableStateOf(emptyList<Cue>()) }
    var cues by cuesState
    // This value is a key of the effect below, so once the caption download lands and scope.has
    // turns true, the effect runs again and parses the cues.
    val captionOnPhone = caption != null && scope.has(caption.sha256)
    androidx.compose.runtime.LaunchedEffect(res.id, captionOnPhone) {
        val c = caption ?: return@LaunchedEffect
        // Without the caption file, a small captions download is queued, but only when some
        // network exists; with Net.OFF nothing happens until a later rerun.
        if (!captionOnPhone) {
            if (net != Net.OFF) {
                ResourceDownloads.attach(context)
                ResourceDownloads.enqueue(DlRequest(sha = c.sha256, bytes = c.bytes, purpose = MediaPurpose.CAPTIONS, paperId = scope.paperId, resourceId = res.id, q = null, small = true))
            }
        } else {
            // Parsing reads from the media store, so it runs on the IO dispatcher and the result
            // is written back on the composition's dispatcher.
            cues = withContext(Dispatchers.IO) { parseCues(media, c) }
        }
    }
    // For example, a phone copy at "hi" gives "hi" whatever the network; streaming on cellular
    // with saver gives "lo"; otherwise the user's quality setting.
    val previewQuality = when {
        onPhone -> local!!.q
        net == Net.CELL && settings.saver -> "lo"
        else -> settings.quality
    }
    // Periodic saves (completed=false) write nothing before the controller has loaded, so an
    // untouched sheet never records a position of zero. Completed saves always write.
    fun save(completed: Boolean) {
        if (!completed && !controller.loaded) return
        // Whole seconds, rounded down: posMs 93_750 gives at = 93.
        val at = (player.posMs / 1_000).toInt()
        ResourceProgress.update(res) { p ->
            ResProgressRules.video(res, p, at, total, System.currentTimeMillis())
        }
    }
    // save is a local function that captures this composition's player, so rememberUpdatedState
    // keeps long-running effects and the lifecycle observer calling the newest save with the
    // current position instead of the one captured when they started.
    val saveNowState = androidx.compose.runtime.rememberUpdatedState(::save)
    val saveNow by saveNowState
    // Kept per resource and handed to startPlayback as its in-flight guard, so repeated taps while
    // a source is being resolved start nothing twice.
    val preparing = remember(res.id) { mutableStateOf(false) }
    // Bound to this composition's local file, quality and controller, so each call uses the latest
    // values.
    fun start(at: Int) = startPlayback(coroutineScope, preparing, local, previewQuality, res, controller, media, video, at)
    // Re-checks the phone copy after any player error other than 410, which is the withdrawn case;
    // it runs again when the error or the local file hash changes.
    androidx.compose.runtime.LaunchedEffect(player.error, local?.sha256) {
        if (local != null && player.error != null && player.error != 410) {
            withContext(Dispatchers.IO) { verifyMedia(media, local) }
        }
    }
    PilotOverlay("video", "Video", res.id)
    // Reports the playing flag each time it changes, including the initial value on first
    // composition.
    androidx.compose.runtime.LaunchedEffect(player.playing) {
        PilotAnalytics.mediaPlaying(player.playing)
    }
    // Restarted whenever playing flips: when it turns false the running loop is cancelled and the
    // new run exits at once. While playing, a periodic save fires every 5 s.
    androidx.compose.runtime.LaunchedEffect(res.id, player.playing) {
        while (player.playing) {
            delay(5_000L)
            saveNow(false)
        }
    }
    // Runs when ended changes; a false value returns at once, so only the transition to ended
    // writes anything.
    androidx.compose.runtime.LaunchedEffect(player.ended) {
        if (!player.ended) return@LaunchedEffect
        // The state is read before the update so ResourceEvents.done fires only on the change into
        // DONE, not again for a video that was already done.
        val wasDone = ResProgressRules.state(res, ResourceProgress.get(res.id)) == ResState.DONE
        // Forces the stored position to the full duration so the rules see the whole video as
        // watched, even if the player stopped a little short.
        ResourceProgress.update(res) { p ->
            ResProgressRules.video(res, p, pos = total, dur = total, now = System.currentTimeMillis())
        }
        saveNow(true)
        if (!wasDone && ResProgressRules.state(res, ResourceProgress.get(res.id)) == ResState.DONE) ResourceEvents.done(res)
    }
    // Each new non-null error value reports once, tagged "withdrawn" for 410 and "player" for
    // anything else; going back to null reports nothing.
    androidx.compose.runtime.LaunchedEffect(player.error) {
        if (player.error != null) ResourceEvents.fail(res, if (player.error == 410) "withdrawn" else "player")
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // On stop the video pauses and a completed save is written through saveNow, so the latest
    // position is kept even if the sheet is never closed normally.
    androidx.compose.runtime.DisposableEffect(res.id, lifecycle) {
        val observer = object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) {
                controller.pause()
                saveNow(true)
            }
        }
        lifecycle.addObserver(observer)
        // Runs when the sheet leaves composition or res.id or the lifecycle changes; releasing
        // here pairs with the controller being remembered per res.id.
        onDispose {
            lifecycle.removeObserver(observer)
            controller.release()
        }
    }
    // Auto-starts only when the caller passed a start position and no gate (offline, cellular
    // wait, withdrawn) would block it; otherwise playback waits for a tap.
    androidx.compose.runtime.LaunchedEffect(res.id) {
        if (startAt != null && !offline && !cellWait && !withdrawn) {
            start(startAt)
        }
    }
    val posSec = (player.posMs / 1_000).toInt()
    // The index of the last part that starts at or before the position. For example, parts at 0,
    // 60 and 150 with posSec 90 give 1. If the first part starts after the position, indexOfLast
    // gives -1 and the clamp turns it into 0.
    val activePart = video.parts.indexOfLast { posSec >= it.atSec }.coerceAtLeast(0)
    // Remembered so the same lambda survives recomposition, and it pauses before closing so audio
    // stops with the sheet.
    val requestClose = remember(controller, onClose) { { controller.pause(); onClose() } }
    BlSheet(requestClose, "res-video-sheet", false) {
        ResSheetHead(
            title = res.title,
            meta = ResourceCopy.chipVideo(ResourceText.time(video.durationSec)).let { c -> if (res.presentAs == ResKind.ANIMATION) c.replaceFirst("ভিডিও", "অ্যানিমেশন") else c },
            onClose = { controller.pause(); onClose() },
        )
        // weight(1f, false) lets the body take less than its share when it is short and scroll
        // when it is taller than the space left under the head.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f, false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ResBody {
                // State holders, not values, are passed so the body can both read and write
                // cellular consent, fullscreen, cues, transcript visibility and the resume prompt.
                VideoSheetBody(
                    res, context, scope, video, settings, controller, saveNowState, saved, offline, cellWait,
                    colors, view, activePart, onBack, posSec, caption, withdrawn, preparing, playerState,
                    cellAllowedState, onOpen, total, fullscreenState, cuesState, showTranscriptState,
                    resumePromptState, onAsk, ::start,
                )
            }
        }
    }
    // The fullscreen Dialog plays through the same controller and player state as the sheet, so
    // position and playing carry over both ways.
    if (fullscreen) {
        Dialog(
            onDismissRequest = { fullscreen = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) {
            androidx.compose.foundation.layout.Box(
                Modifier
                    .fillMaxSize()
                    .background(BookTokens.mediaBg(true))
                    .testTag("res-video-full"),
                contentAlignment = Alignment.TopStart,
            ) {
                // The same stage as in the sheet, but square-cornered, with queueing and reading
                // turned into no-ops and no extra value.
                VideoStage(
                    Modifier.fillMaxSize(),
                    scope,
                    view,
                    player,
                    controller,
                    cues,
                    settings.cc && caption != null,
                    offline,
                    cellWait,
                    withdrawn,
                    { if (!controller.loaded) start(posSec) else controller.toggle() },
                    { cellAllowed = true; start(0) },
                    {},
                    {},
                    onOpen,
                    null,
                    false,
                )
                // Has the same effect as dismissing the dialog: fullscreen goes back to false and
                // the sheet's stage shows again.
                BlIconButton(
                    ResourceIcons.minimize,
                    "পুরো পর্দা থেকে বের হও",
                    { fullscreen = false },
                    Modifier.align(Alignment.TopEnd).padding(8.dp).testTag("res-video-full-exit"),
                    BookTokens.MEDIA_INK,
                )
                Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                        // The only transport control in fullscreen; it uses the same
                        // load-or-toggle rule as the stage's play callback.
                        BlIconButton(
                            if (player.playing) ResourceIcons.pause else ResourceIcons.play,
                            if (player.playing) "থামাও" else "চালাও",
                            { if (!controller.loaded) start(posSec) else controller.toggle() },
                            tint = BookTokens.MEDIA_INK,
                        )
                    }
                }
            }
        }
    }
}

/* ------------------------------------------------------------ playback */

/** The file for [quality], or else the lowest-resolution file. */
private fun pickFile(payload: ResPayload.Video, quality: String): VideoFile =
    payload.file(quality) ?: payload.files.minByOrNull { it.height }!!

/** Records the current position; does nothing until playback has started. */
private fun saveProgress(controller: VideoController, res: Res, durationSec: Int, local: Boolean,
                         file: VideoFile?, quality: String, net: Net, ui: State<VideoUi>, isFinal: Boolean) {
    // Whole seconds of the controller's live position, rounded down.
    val atSec = (controller.positionMs / 1000).toInt()
    if (!ui.value.started && !isFinal) return
    if (!ui.value.started) return
    // Taken before the update so the DONE check at the end fires only on the change into DONE.
    val before = ResProgressRules.state(res, ResourceProgress.get(res.id))
    ResourceProgress.update(res, !isFinal) { progress ->
        ResProgressRules.video(res, progress, atSec, durationSec, System.currentTimeMillis())
    }
    // The reported quality is the local file's q for a phone copy and the requested quality
    // otherwise, and the network is "local" for a phone copy. Speed goes out as a percentage: 1.25
    // gives 125.
    ResourceEvents.progress(res, atSec, durationSec, if (local) file?.q else quality,
        if (local) "local" else net.wire, (ui.value.speed * 100).toInt(), isFinal)
    if (before != ResState.DONE && ResProgressRules.state(res, ResourceProgress.get(res.id)) == ResState.DONE) {
        ResourceEvents.done(res)
    }
}

/**
 * Resolves a source and starts the controller inside a coroutine on [scope]. [starting] is both
 * the guard and the busy flag: a call while it is true returns at once.
 */
private fun startPlayback(scope: CoroutineScope, starting: MutableState<Boolean>,
                          file: VideoFile?, quality: String, res: Res, controller: VideoController,
                          store: MediaStore, payload: ResPayload.Video, atSec: Int) {
    if (starting.value) return
    starting.value = true
    // The work runs in a coroutine, so the flag stays true across the suspending file check until
    // the finally block.
    scope.launch {
        var uri: Uri? = null
        try {
            // A null [file] skips the check; otherwise store.verified runs on IO and gives a file
            // only when the stored copy passes its check.
            val local = file?.let { withContext(Dispatchers.IO) { store.verified(it.sha256) } }
            if (local != null) uri = Uri.fromFile(local)
            if (uri == null) {
                // Streaming falls back to pickFile, so a missing quality still streams the
                // smallest-height rendition if it has a URL.
                val url = ResourceMediaUrls.of(pickFile(payload, quality).sha256)
                if (url != null) uri = Uri.parse(url)
            }
            if (uri == null) {
                // With neither a local file nor a URL, only a failure event is sent, and the
                // finally block still clears the flag.
                ResourceEvents.fail(res, "no-source"); return@launch
            }
            // Seconds become milliseconds as a Long: atSec 75 gives 75_000L.
            controller.load(uri, atSec * 1000L)
            controller.play()
        } finally {
            // Cleared on success, on the no-source return, on an exception and on cancellation, so
            // a later tap can start again.
            starting.value = false
        }
    }
}

/* --------------------------------------------------------------- lifecycle */

private fun DisposableEffectScope.ObserveLifecycle(lifecycle: Lifecycle,
                                                   controller: VideoController,
                                                   onSave: State<(Boolean) -> Unit>): DisposableEffectResult {
    // Pause saves a completed record through the latest save callback in [onSave]; stop releases
    // the controller.
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_PAUSE -> { controller.pause(); onSave.value.invoke(true) }
            Lifecycle.Event.ON_STOP -> controller.release()
            else -> {}
        }
    }
    lifecycle.addObserver(observer)
    // Leaving composition saves once more and releases, so the position is written even without a
    // pause event first.
    return onDispose {
        lifecycle.removeObserver(observer)
        onSave.value.invoke(true)
        controller.release()
    }
}

/* ------------------------------------------------------------- download */

internal fun queueDownload(context: Context, scope: ResScope, res: Res,
                          payload: ResPayload.Video, settings: ResSettings) {
    // Prefers the rendition for the user's quality if it may be stored offline, then the first
    // offline-capable file; with none, it returns without queueing, logging or a toast.
    val file = payload.file(settings.quality)?.takeIf { it.offline }
        ?: payload.files.firstOrNull { it.offline }
        ?: return
    ResourceDownloads.attach(context)
    ResourceDownloads.enqueue(DlRequest(sha = file.sha256, bytes = file.bytes,
        purpose = MediaPurpose.VIDEO, paperId = scope.paperId,
        resourceId = res.id, q = file.q))
    // The download is logged with the current network, and the toast text is always shown after
    // queueing.
    ResourceEvents.download(res, file.q, file.bytes, scope.net)
    ResourceUi.say("Wi-Fi পেলে নামবে")
}

// Draws the video area and picks the overlay that matches the current playback state.
@Composable
internal fun VideoStage(
  modifier: Modifier, scope: ResScope,
  view: ResView, ui: VideoUi, ctl: VideoController, cues: List<Cue>,
  captions: Boolean, offline: Boolean, cellular: Boolean, withdrawn: Boolean,
  onPlay: () -> Unit, onCellOk: () -> Unit, onQueue: () -> Unit, onRead: () -> Unit,
  onOpen: (ResView) -> Unit, extra: Int?,
  rounded: Boolean = true,
) {
  // The `as` cast assumes a video payload and throws for anything else.
  val C = Bl.colors
  val res = view.res
  val pl = res.payload as ResPayload.Video

  Box(
    modifier
      .clip(RoundedCornerShape(if (rounded) 14.dp else 0.dp))
      .background(BookTokens.mediaBg(C.dark))
      .testTag("res-video-stage"),
    contentAlignment = Alignment.Center,
  ) {
    // Only the first true branch shows, in this order: withdrawn, offline, cellular wait, player
    // error, ended, then the player itself. For example, being offline with an error still shows
    // the offline view.
    when {
      withdrawn -> StageMessage(
        "\u098f\u0987 \u09ad\u09bf\u09a1\u09bf\u0993 \u0986\u09b0 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be",
        null, "res-video-withdrawn",
      )

      offline -> StageState(
        BlIcons.wifiOff,
        "\u09a8\u09c7\u099f \u09a8\u09c7\u0987, \u0986\u09b0 \u09ad\u09bf\u09a1\u09bf\u0993\u099f\u09be \u09ab\u09cb\u09a8\u09c7 \u09a8\u09be\u09ae\u09be\u09a8\u09cb \u09a8\u09c7\u0987",
        null,
        "res-video-offline",
      ) {
        // Videos that may be stored offline get a queue button; others get a plain note instead.
        if (pl.offline) StageButton(
          "\u09a8\u09c7\u099f \u098f\u09b2\u09c7 \u09a8\u09be\u09ae\u09bf\u09df\u09c7 \u09b0\u09be\u0996\u09cb",
          BlIcons.download, false, onQueue,
          "res-video-off-queue",
        )
        else Text(
          "\u09b6\u09c1\u09a7\u09c1 \u0985\u09a8\u09b2\u09be\u0987\u09a8\u09c7 \u09a6\u09c7\u0996\u09be \u09af\u09be\u09ac\u09c7 \u00b7 \u09a8\u09be\u09ae\u09be\u09a8\u09cb\u09b0 \u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u09a8\u09c7\u0987",
          color = BookTokens.MEDIA_SUB,
          textAlign = TextAlign.Center, style = Bl.type.small,
        )

        // The first other resource with a Scene payload that shares at least one topic with this
        // view; with none, the button is left out.
        val alt = scope.views.firstOrNull { o ->
          o.id != res.id && o.res.payload is ResPayload.Scene &&
            o.topics.any { it in view.topics }
        }
        if (alt != null) StageButton(
          "\u098f\u09b0 \u09ac\u09a6\u09b2\u09c7 \u0985\u09cd\u09af\u09be\u09a8\u09bf\u09ae\u09c7\u09b6\u09a8 \u09a6\u09c7\u0996\u09cb \u00b7 \u09a8\u09c7\u099f \u09b2\u09be\u0997\u09c7 \u09a8\u09be",
          ResourceIcons.film, false, { onOpen(alt) },
          "res-video-off-alt",
        )
        // The read button needs both a listed caption track and cues that have already been
        // parsed.
        if (pl.captions.isNotEmpty() && cues.isNotEmpty()) {
          StageButton(
            "\u09b2\u09c7\u0996\u09be\u09df \u09aa\u09dc\u09cb",
            ResourceIcons.fileText, false, onRead, "res-video-off-read",
          )
        }
      }

      cellular -> StageState(
        ResourceIcons.wifi,
        "\u09ae\u09cb\u09ac\u09be\u0987\u09b2 \u09a1\u09c7\u099f\u09be\u09df \u099a\u09b2\u09ac\u09c7",
        ResourceCopy.videoCellM(
          ResourceText.mb(
            (pl.file("lo") ?: pl.files.minBy { it.height }).bytes),
        ),
        "res-video-cell",
      ) {
        // selected = true gives this button the ink colours of a primary action; the queue button
        // next to it is not selected.
        StageButton(
          "\u098f\u0996\u09a8\u0987 \u099a\u09be\u09b2\u09be\u0993", ResourceIcons.play, true,
          onCellOk, "res-video-cell-play",
        )
        if (pl.offline) StageButton(
          "Wi-Fi \u098f\u09b2\u09c7 \u09a8\u09be\u09ae\u09bf\u09df\u09c7 \u09b0\u09be\u0996\u09cb",
          BlIcons.download, false, onQueue,
          "res-video-cell-wait",
        )
      }

      ui.error != null -> StageState(
        BlIcons.wifiOff,
        "\u09ad\u09bf\u09a1\u09bf\u0993 \u099a\u09be\u09b2\u09be\u09a8\u09cb \u0997\u09c7\u09b2 \u09a8\u09be",
        null,
        "res-video-error",
      ) {
        // The retry goes straight to the controller rather than through onPlay.
        StageButton(
          "\u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09cb", BlIcons.refreshCw, true,
          { ctl.retry() }, "res-video-retry",
        )
      }

      ui.ended -> StageState(
        BlIcons.check,
        "\u09b6\u09c7\u09b7 \u00b7 \u09a6\u09c7\u0996\u09be \u09b9\u09df\u09c7\u099b\u09c7",
        null,
        "res-video-ended",
      ) {
        StageButton(
          "\u0986\u09ac\u09be\u09b0 \u09a6\u09c7\u0996\u09cb", ResourceIcons.back10, true, onPlay,
          "res-video-replay",
        )

        // Gathers the views listed under each of this view's topics, keeps the first copy of each
        // id, and offers the first one that is not this resource, not done and not locked.
        val nxt = view.topics.flatMap { ResourcePlacement.listed(scope.views, it) }
          .distinctBy { it.id }
          .firstOrNull { it.id != res.id && !scope.done(it) && !scope.locked(it) }
        if (nxt != null) StageButton(
          ResourceCopy.videoNext(nxt.res.title, ResourceText.kind(nxt.res)),
          null, false, { onOpen(nxt) }, "res-video-next",
        )
      }

      else -> {
        // The surface exists only once the controller has loaded and playback has started; before
        // that the Poster fills the stage.
        if (ctl.loaded && ui.started) AndroidView(
          { ctx ->
            SurfaceView(ctx).also {
              // The controller gets the surface when the view is created, and onRelease hands it
              // null so it stops drawing to a discarded surface.
              ctl.attach(it)
            }
          },
          Modifier.fillMaxSize(),
          onRelease = { ctl.attach(null) },
        ) else Poster(this)

        // The play button stays hidden while buffering, so a tap cannot fire again while the video
        // is opening.
        if (!ui.playing && !ui.buffering) {
          PlayButton(onPlay)
        }
        if (ui.buffering) Text(
          "\u0996\u09c1\u09b2\u099b\u09c7\u2026", color = BookTokens.MEDIA_SUB,
          style = Bl.type.small,
        )

        // The full duration badge always shows in the player branch, whatever the position.
        Text(
          ResourceText.time(pl.durationSec),
          Modifier
            .align(Alignment.TopEnd)
            .padding(8.dp)
            .background(BookTokens.CAPTION_BOX, RoundedCornerShape(50))
            .padding(horizontal = 8.dp),
          color = BookTokens.MEDIA_INK, fontWeight = FontWeight.Bold,
          style = Bl.type.small.copy(fontSize = 12.5.sp, lineHeight = 20.sp),
        )

        // Captions show only when turned on and playback has started; WebVtt.at gives the cue for
        // the current position, or null for a gap.
        val line = if (captions && ui.started) WebVtt.at(cues, ui.posMs) else null
        if (line != null) Text(
          line.text,
          Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .padding(8.dp)
            .background(BookTokens.CAPTION_BOX, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .testTag("res-video-caption"),
          color = BookTokens.MEDIA_INK, textAlign = TextAlign.Center,
          style = Bl.type.body.copy(fontSize = 15.sp, lineHeight = 24.sp),
        )
      }
    }
  }
}

/** Line-mark backdrop — a grid with three tone marks. */
@Composable
private fun Poster(scope: BoxScope) {
    val colors = Bl.colors
    // matchParentSize makes the canvas cover the stage Box without adding to its measured size.
    Canvas(modifier = with(scope) { Modifier.matchParentSize() }) {
        val grid = BookTokens.MEDIA_INK.copy(alpha = 0.07f)
        var x = 0f
        // The step is a sixteenth of the width starting at 0, so a 320 px width gives lines at 0,
        // 20 and so on up to 300: sixteen vertical lines, none on the right edge.
        while (x < size.width) {
            drawLine(grid, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f)
            x += size.width / 16
        }
        var y = 0f
        // The same rule with a ninth of the height gives nine horizontal lines.
        while (y < size.height) {
            drawLine(grid, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
            y += size.height / 9
        }
        // Three tone marks fanning out from one shared origin.
        drawLine(colors.emerald, Offset(size.width * 0.22f, size.height * 0.78f), Offset(size.width * 0.60f, size.height * 0.78f), strokeWidth = 6f)
        drawLine(colors.sky, Offset(size.width * 0.22f, size.height * 0.78f), Offset(size.width * 0.38f, size.height * 0.33f), strokeWidth = 6f)
        drawLine(colors.amber, Offset(size.width * 0.22f, size.height * 0.78f), Offset(size.width * 0.75f, size.height * 0.33f), strokeWidth = 6f)
    }
}

/** Single play control. */
@Composable
private fun PlayButton(onClick: () -> Unit) {
    // A 64 dp square with a 32 dp radius, so the tactile surface is drawn as a circle.
    val c = Bl.colors
    val ink = cleanInk(c)
    val colors = TactileColors(ink.btn, ink.lip, ink.lip, ink.onBtn)
    TactileSurface(
        onClick = onClick,
        colors = colors,
        modifier = Modifier.size(64.dp).testTag("res-video-play"),
        radius = 32.dp,
        contentPadding = PaddingValues(0.dp),
        content = {
            Box(
                modifier = Modifier.fillMaxSize().semantics { contentDescription = "চালাও" },
                contentAlignment = Alignment.Center,
            ) {
                Icon(ResourceIcons.play, contentDescription = null, modifier = Modifier.size(20.dp), tint = ink.onBtn)
            }
        },
    )
}

/**
 * A plain centred message with an optional second line, shown without an icon or buttons.
 */
@Composable
private fun StageMessage(message: String, detail: String?, tag: String) {
    Column(
        modifier = Modifier.padding(14.dp).testTag(tag),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            message,
            color = BookTokens.MEDIA_INK,
            textAlign = TextAlign.Center,
            style = Bl.type.label,
        )
        if (detail != null) {
            Text(
                detail,
                color = BookTokens.MEDIA_SUB,
                textAlign = TextAlign.Center,
                style = Bl.type.small,
            )
        }
    }
}

/** A centered stage message: icon, title, optional subtitle and a wrapping row of buttons. */
@Composable
private fun StageState(
    vector: ImageVector,
    title: String,
    subtitle: String?,
    testTag: String,
    buttons: @Composable () -> Unit,
) {
    // Buttons sit in a FlowRow, so on a narrow stage they wrap onto more lines instead of being
    // cut off.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .testTag(testTag),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(vector, contentDescription = null, modifier = Modifier.size(20.dp), tint = BookTokens.MEDIA_SUB)
        Text(title, color = BookTokens.MEDIA_INK, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = Bl.type.label.copy(fontSize = 15.5.sp, lineHeight = 25.sp))
        if (subtitle != null) {
            Text(subtitle, color = BookTokens.MEDIA_SUB, textAlign = TextAlign.Center, style = Bl.type.small.copy(fontSize = 13.5.sp, lineHeight = 22.sp))
        }
        FlowRow(
            modifier = Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) { buttons() }
    }
}

/** Selected buttons use the ink colors; the others use the media button colors. */
@Composable
private fun StageButton(text: String, icon: ImageVector?, selected: Boolean, onClick: () -> Unit, testTag: String) {
    val ink = cleanInk(Bl.colors)
    val colors = if (selected) TactileColors(ink.btn, ink.lip, ink.lip, ink.onBtn)
                 else TactileColors(BookTokens.MEDIA_BUTTON, BookTokens.MEDIA_BUTTON_EDGE, BookTokens.MEDIA_BUTTON_EDGE, BookTokens.MEDIA_INK)
    // minHeight 44 dp keeps each button a comfortable size to tap, even with a short label.
    TactileSurface(onClick, colors, Modifier.testTag(testTag), radius = 12.dp, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp), minHeight = 44.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon and text both use the chosen colours' content colour, so they follow the
            // selected or unselected style.
            if (icon != null) Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.content)
            Text(text, color = colors.content, fontWeight = FontWeight.SemiBold, style = Bl.type.small.copy(fontSize = 13.5.sp, lineHeight = 21.sp))
        }
    }
}

// The seek row composable: the playback slider, the part tick marks and the
// elapsed time label.
@Composable
internal fun SeekRow(
  ui: VideoUi,
  total: Int,
  parts: List<VideoPart>,
  ready: Boolean,
  onSeekSec: (Int) -> Unit,
) {
  // Shows the live position unless a drag is in progress, and seeks only once, when the drag ends.
  val C = Bl.colors
  // Neither drag value is keyed, so they persist across position updates; only seeking decides
  // which value is shown.
  val seeking = remember { mutableStateOf(false) }
  val seekPos = remember { mutableFloatStateOf(0f) }
  // Clamped to the video's length, so a player position past the end still puts the thumb at the
  // end.
  val nowSec = (ui.posMs / 1000f).coerceIn(0f, total.toFloat())
  // While dragging, the thumb follows the finger and not the playing position, so it does not jump
  // back on each player update.
  val shown = if (seeking.value) seekPos.floatValue else nowSec
  Row(verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
    Box(modifier = Modifier.weight(1f).height(44.dp),
        contentAlignment = Alignment.Center) {
    Slider(
      value = shown,
      onValueChange = { seeking.value = true; seekPos.floatValue = it },
      onValueChangeFinished = { seeking.value = false; onSeekSec(seekPos.floatValue.toInt()) },
      enabled = ready,
      valueRange = 0f..total.toFloat().coerceAtLeast(1f),
      modifier = Modifier.fillMaxWidth().semantics {
        contentDescription = "\u09ad\u09bf\u09a1\u09bf\u0993\u09b0 \u09b8\u09ae\u09df"
        stateDescription = ResourceText.time(shown.toInt())
      }.testTag("res-video-seek"),
      colors = SliderDefaults.colors(
        thumbColor = C.emerald,
        activeTrackColor = C.emerald,
        inactiveTrackColor = C.cardBorder,
      ),
    )
    // Part boundaries drawn over the slider track
    if (total > 0 && parts.size > 1) {
      // Each mark sits at the part's share of the width: width 300 px, total 600 s and a part at
      // 150 s gives x = 75. The first part is skipped, and total > 0 guards the division.
      Canvas(modifier = Modifier.fillMaxWidth().height(12.dp).padding(horizontal = 10.dp)) {
        for (p in parts.drop(1)) {
          val x = size.width * p.atSec / total
          drawLine(C.textSub.copy(alpha = 0.7f), Offset(x, 0f),
            Offset(x, size.height), strokeWidth = 2f)
        }
      }
    }
    }
    // Shows the dragged value during a seek, so the label matches the thumb and not the player.
    Text(ResourceCopy.videoTime(ResourceText.time(shown.toInt()), ResourceText.time(total)),
      color = C.textSub,
      style = Bl.type.small.copy(fontSize = 13.5.sp, lineHeight = 22.sp), fontWeight = FontWeight.Bold,
      modifier = Modifier.testTag("res-video-time"))
  }
}

// The fixed speed ladder.
private val SPEEDS = listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f)

// ── Playback controls ───────────────────────────────────────────────

/**
 * The video transport bar: silent rewind/forward, the solid play-tile, an inline speed button,
 * and — pushed to the end — the captions toggle and the single deliberate fullscreen affordance.
 */
@Composable
internal fun Controls(
    ui: VideoUi,
    enabled: Boolean,
    captionsAvailable: Boolean,
    captionsOn: Boolean,
    onPlayPause: () -> Unit,
    onSeek: (Int) -> Unit,
    onSpeedChange: (Float) -> Unit,
    onCaptionsToggle: () -> Unit,
    onFullscreen: () -> Unit,
) {
    val tokens = Bl.colors
    // Only the skip buttons and the play tile check enabled; the speed button, the captions toggle
    // and fullscreen work either way.
    val clean = cleanInk(tokens)
    // An unknown speed falls back to index 1 (1.0x).
    val speedIndex = SPEEDS.indexOf(ui.speed).let { if (it < 0) 1 else it }
    // VIDEO_SPEEDS is read at the index from SPEEDS, so both lists must keep the same order and at
    // least the same length.
    val speedLabel = "গতি " + ResourceCopy.VIDEO_SPEEDS[speedIndex]
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Silent skips — icon buttons, no numeric labels.
        BlIconButton(
            icon = ResourceIcons.back10,
            contentDescription = "১০ সেকেন্ড পেছাও",
            onClick = { if (enabled) onSeek(-10) },
            modifier = Modifier.testTag("res-video-back10"),
        )

        // The primary play/pause tile — solid ink.
        TactileSurface(
            onClick = { if (enabled) onPlayPause() },
            contentPadding = PaddingValues(0.dp),
            colors = TactileColors(
                face = clean.btn,
                lip = clean.lip,
                border = clean.lip,
                content = clean.onBtn,
            ),
            radius = 12.dp,
            minHeight = 44.dp,
            modifier = Modifier
                .width(48.dp)
                .testTag("res-video-pp"),
            enabled = enabled,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .semantics {
                        contentDescription = if (ui.playing) "থামাও" else "চালাও"
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = if (ui.playing) ResourceIcons.pause else ResourceIcons.play,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (enabled) clean.onBtn else tokens.textSub,
                )
            }
        }

        BlIconButton(
            icon = ResourceIcons.fwd10,
            contentDescription = "১০ সেকেন্ড এগোও",
            onClick = { if (enabled) onSeek(10) },
            modifier = Modifier.testTag("res-video-fwd10"),
        )

        // Inline speed — the only word on the bar.
        val speedShape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp)
        Box(
            modifier = Modifier
                .heightIn(min = 44.dp)
                .widthIn(min = 64.dp)
                .clip(speedShape)
                .border(1.5.dp, tokens.cardBorder, speedShape)
                .clickable(role = Role.Button) {
                    // Cycles through the ladder and wraps around: at 2.0 (index 4), (4 + 1) % 5 =
                    // 0 picks 0.75.
                    onSpeedChange(SPEEDS[(speedIndex + 1) % SPEEDS.size])
                }
                .semantics { contentDescription = speedLabel }
                .padding(horizontal = 10.dp)
                .testTag("res-video-speed"),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = speedLabel,
                color = tokens.textMain,
                fontWeight = FontWeight.Bold,
                style = Bl.type.small.copy(fontSize = 13.5.sp, lineHeight = 22.sp),
            )
        }

        Spacer(Modifier.weight(1f))

        // Captions — on, off-but-available, or absent.
        val ccShape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp)
        // There are three looks: tinted when captions exist and are on, plain when they are off,
        // and an empty-stroke icon with clicks disabled when the video has no captions.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(ccShape)
                .background(if (captionsAvailable && captionsOn) tokens.skySoft else tokens.card)
                .border(
                    1.5.dp,
                    if (captionsAvailable && captionsOn) tokens.sky else tokens.cardBorder,
                    ccShape,
                )
                .clickable(
                    enabled = captionsAvailable,
                    role = Role.Switch,
                    onClick = onCaptionsToggle,
                )
                .semantics {
                    contentDescription = if (captionsAvailable) "সাবটাইটেল" else "সাবটাইটেল নেই"
                    // selected is only true when captions exist and are on, matching the tinted
                    // look.
                    selected = captionsAvailable && captionsOn
                }
                .testTag("res-video-cc"),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = ResourceIcons.captions,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = when {
                    !captionsAvailable -> tokens.emptyStroke
                    captionsOn -> tokens.skyInk
                    else -> tokens.textMain
                },
            )
        }

        // Single deliberate fullscreen affordance.
        BlIconButton(
            icon = ResourceIcons.maximize,
            contentDescription = "পুরো পর্দা",
            onClick = onFullscreen,
            modifier = Modifier.testTag("res-video-full-btn"),
        )
    }
}

// One video part: its time and title, a bar when selected and a bottom border unless it is the last.
@Composable
internal fun PartRow(part: VideoPart, selected: Boolean, isLast: Boolean, onClick: () -> Unit) {
    // Stays clickable whether or not it is selected; the caller decides what a tap on the current
    // part does.
    val colors = Bl.colors
    Row(modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 52.dp)
        .drawBehind {
            // The selection bar is a 3 dp strip on the left edge, drawn behind the row's content.
            if (selected) drawRect(color = colors.emerald, size = Size(3.dp.toPx(), size.height))
            // Half a pixel above the bottom, so the 1 px border sits inside the row's bounds.
            if (!isLast) drawLine(colors.cardBorder, start = Offset(0f, size.height - 0.5f), end = Offset(size.width, size.height - 0.5f), strokeWidth = 1f)
        }
        .clickable(role = Role.Button, onClick = onClick)
        .padding(start = 10.dp, top = 4.dp, end = 4.dp, bottom = 4.dp)
        .semantics(mergeDescendants = true) { contentDescription = ResourceCopy.videoPartAria(ResourceText.time(part.atSec), part.title); this.selected = selected }
        .testTag("res-video-part"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(text = ResourceText.time(part.atSec), modifier = Modifier.width(44.dp), fontWeight = FontWeight.Bold, style = Bl.type.small.copy(fontSize = 13.5.sp, lineHeight = 22.sp), color = colors.textSub)
        Text(text = part.title, modifier = Modifier.weight(1f), style = Bl.type.label.copy(fontSize = 15.sp, lineHeight = 24.sp), color = colors.textMain)
    }
}

// Picks the row to show for a video's offline, queued, running or stream-only state.
@Composable
internal fun DownloadStatus(context: Context, scope: ResScope, r: Res, pl: ResPayload.Video, settings: ResSettings, beforeDelete: () -> Unit) {
    // First known download state among the resource's file hashes.
    val local = scope.localVideo(r)
    // Collected as state, so the row changes as downloads queue, progress, fail or finish.
    val dl by ResourceDownloads.states.collectAsState()
    // ResourceGraph.shas lists the resource's hashes, and the first one with an entry in the
    // download map wins.
    val activeDl = ResourceGraph.shas(r).firstNotNullOfOrNull { dl[it] }
    val c = Bl.colors
    // Only the first true branch shows, in this order: a copy on the phone, a running download, a
    // queued download, an offline offer, then stream only.
    when {
        local != null -> CleanRow(
            ResourceCopy.videoStatusOnPhone(ResourceText.mb(local.bytes)),
            leading = { Icon(ResourceIcons.check, null, Modifier.size(20.dp)) },
            testTag = "res-dl-on-phone",
            trailing = {
                val deleteDownload = remember(beforeDelete, context, local, r) { {
                    // beforeDelete runs first, so the caller can act before the file is removed
                    // from the media store.
                    beforeDelete()
                    val freed = Media.attach(context).remove(local.sha256)
                    ResourceEvents.delete(r, local.q, local.bytes)
                    // The toast reports the larger of the bytes the store says it freed and the
                    // file's own size, so a removal that reports 0 still names the file's size.
                    ResourceUi.say(ResourceCopy.toastsDeleted(ResourceText.mb(freed.coerceAtLeast(local.bytes))))
                } }
                CleanCta("\u09ae\u09c1\u099b\u09c7 \u09ab\u09c7\u09b2\u09cb", deleteDownload, Modifier.width(IntrinsicSize.Max), quiet = true, icon = ResourceIcons.trash, testTag = "res-dl-delete")
            },
        )
        activeDl is DlState.Running -> CleanRow(
            ResourceCopy.videoDownloading(ResourceText.n(activeDl.pct)),
            leading = { Icon(ResourceIcons.download, null, Modifier.size(20.dp)) },
            testTag = "res-dl-running",
            trailing = { CleanCta("\u09a5\u09be\u09ae\u09be\u0993", remember(pl) { { pl.files.forEach { f -> ResourceDownloads.cancel(f.sha256) } } }, Modifier.width(IntrinsicSize.Max), quiet = true, testTag = "res-dl-stop") },
        )
        activeDl is DlState.Queued -> {
            CleanRow(
                if (activeDl.waitingWifi) "\u09a8\u09c7\u099f \u098f\u09b2\u09c7 \u09a8\u09be\u09ae\u09ac\u09c7"
                else ResourceCopy.videoDownloading(ResourceText.n(0)),
                leading = { Icon(ResourceIcons.download, null, Modifier.size(20.dp)) },
                testTag = "res-dl-queued",
                trailing = { CleanCta("\u09a5\u09be\u09ae\u09be\u0993", remember(pl) { { pl.files.forEach { f -> ResourceDownloads.cancel(f.sha256) } } }, Modifier.width(IntrinsicSize.Max), quiet = true, testTag = "res-dl-stop") },
            )
        }
        // Offer copy names the renditions held: both sizes when hi and lo are
        // both offline, else the single tier with its size. A failed download
        // adds a retry note.
        pl.offline -> {
            // Only the "hi" and "lo" renditions count here, each only when it may be stored
            // offline.
            val hiF = pl.file("hi")?.takeIf { it.offline }
            val loF = pl.file("lo")?.takeIf { it.offline }
            val baseCopy = when {
                // With both renditions available, both sizes are named; otherwise the single one
                // is named with a quality prefix and its size.
                hiF != null && loF != null ->
                    ResourceCopy.videoDlSizes(ResourceText.mb(hiF.bytes), ResourceText.mb(loF.bytes))
                else -> {
                    val present = hiF ?: loF
                    // The prefix text depends on whether the available rendition's q is "hi"; with
                    // neither rendition the prefix is empty.
                    val prefix = if (present != null) (if (present.q == "hi") "\u09ad\u09be\u09b2\u09cb \u09ae\u09be\u09a8" else "\u0995\u09ae \u09ae\u09be\u09a8") + " " else ""
                    prefix + ResourceText.mb((hiF ?: loF)!!.bytes)
                }
            }
            // A failed download appends a retry note to the offer's subtitle.
            val msg = baseCopy + (if (activeDl is DlState.Failed) " \u00b7 \u09a8\u09be\u09ae\u09be\u09a8\u09cb \u0997\u09c7\u09b2 \u09a8\u09be \u00b7 \u09aa\u09b0\u09c7 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09cb" else "")
            CleanRow(
                "\u09ab\u09cb\u09a8\u09c7 \u09a8\u09be\u09ae\u09be\u0993",
                subtitle = msg,
                leading = { Icon(ResourceIcons.download, null, Modifier.size(20.dp)) },
                onClick = remember(activeDl, pl, context, scope, r, settings) { {
                    // A failed download is cleared before it is queued again.
                    if (activeDl is DlState.Failed) pl.files.forEach { f -> ResourceDownloads.clear(f.sha256) }
                    // Uses the same choice of rendition as the stage's queue button, so both paths
                    // queue the same file for the same settings.
                    queueDownload(context, scope, r, pl, settings)
                } },
                testTag = "res-dl-offer",
            )
        }
        else -> Row(Modifier.fillMaxWidth().padding(vertical = 8.dp).testTag("res-dl-stream-only"), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Shown when the video has no copy on the phone, no download in progress and is not
            // offered for offline storage.
            Icon(ResourceIcons.wifi, null, Modifier.size(20.dp), tint = c.textSub)
            Text("\u09b6\u09c1\u09a7\u09c1 \u0985\u09a8\u09b2\u09be\u0987\u09a8\u09c7 \u09a6\u09c7\u0996\u09be \u09af\u09be\u09ac\u09c7 \u00b7 \u09a8\u09be\u09ae\u09be\u09a8\u09cb\u09b0 \u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u09a8\u09c7\u0987", color = c.textSub, style = Bl.type.small)
        }
    }
}
