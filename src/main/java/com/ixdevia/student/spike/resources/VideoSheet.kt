package com.ixdevia.student.spike.resources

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
    // A payload that is not a video renders nothing, and none of the effects below are registered.
    val video = res.payload as? ResPayload.Video ?: return
    // The controller is rebuilt only when the resource id changes. It is given the application
    // context so that it does not hold on to the activity.
    val controller = remember(res.id) { VideoController(context.applicationContext) }
    val player by controller.state.collectAsState()
    val scope2 = rememberCoroutineScope()
    val media = remember(context) { Media.attach(context) }
    val saved = scope.progress[res.id]?.let { ResProgressRules.current(res, it) }
    // 410 from the player means the video was taken down
    val withdrawn = (scope.set?.let { scope.view(res.id) == null } ?: false) || player.error == 410
    var cellAllowed by remember(res.id) { mutableStateOf(false) }
    var fullscreen by remember { mutableStateOf(false) }
    var showTranscript by remember { mutableStateOf(false) }
    var resumePrompt by remember(res.id) { mutableStateOf(startAt != null) }
    val total = video.durationSec
    val local = scope.localVideo(res)
    val onPhone = local != null
    val net = scope.net
    val settings = scope.settings
    val offline = !onPhone && net == Net.OFF
    // On cellular with data saver on, playback of a remote video waits until the user allows it.
    // That permission resets for each resource.
    val cellWait = !onPhone && net == Net.CELL && settings.saver && !cellAllowed
    val caption = video.captions.firstOrNull()
    var cues by remember(res.id) { mutableStateOf(emptyList<Cue>()) }
    val captionOnPhone = caption != null && scope.has(caption.sha256)
    // This effect reruns when the captions land on the phone. The first run queues a low-quality
    // download unless offline, and the second run parses the cues off the main thread.
    androidx.compose.runtime.LaunchedEffect(res.id, captionOnPhone) {
        val c = caption ?: return@LaunchedEffect
        if (!captionOnPhone) {
            if (net != Net.OFF) {
                ResourceDownloads.attach(context)
                ResourceDownloads.enqueue(DlRequest(sha = c.sha256, bytes = c.bytes, purpose = MediaPurpose.CAPTIONS, paperId = scope.paperId, resId = res.id, displayName = null, lowQuality = true))
            }
        } else {
            val parsed = withContext(Dispatchers.IO) { loadCues(media, c) }
            cues = parsed
        }
    }
    // A local copy's own quality wins. Otherwise data saver on cellular forces "lo", and every
    // other case uses the quality chosen in settings.
    val previewQuality = when {
        onPhone -> local!!.q
        net == Net.CELL && settings.saver -> "lo"
        else -> settings.quality
    }
    // Partial saves are skipped until the player has loaded, so a position of 0 never overwrites
    // saved progress. A call with completed = true always writes. Position is truncated to whole
    // seconds, so 12_999 ms is saved as 12.
    fun save(completed: Boolean) {
        if (!completed && !controller.loaded) return
        val at = (player.posMs / 1_000).toInt()
        ResourceProgress.update(res) { p ->
            ResProgressRules.video(res, p, at, total, System.currentTimeMillis())
        }
    }
    // The 5-second autosave loop and the lifecycle observer outlive single compositions. They call
    // save through this updated state so they always see the current player position, not the one
    // captured when they started.
    val saveNow by androidx.compose.runtime.rememberUpdatedState(::save)
    var preparing by remember(res.id) { mutableStateOf(false) }
    fun start(at: Int) {
        preparing = true
        scope2.launch {
            val source = withContext(Dispatchers.IO) { media.videoSource(video, res, local, previewQuality) }
            controller.play(source, at)
            preparing = false
        }
    }
    // A local file is refreshed on any player error except 410. Keying on the error and the file's
    // hash runs this once per distinct failure.
    androidx.compose.runtime.LaunchedEffect(player.error, local?.sha256) {
        if (local != null && player.error != null && player.error != 410) {
            withContext(Dispatchers.IO) { refreshVideo(media, local) }
        }
    }
    PilotOverlay("video", "Video", res.id)
    androidx.compose.runtime.LaunchedEffect(player.playing) {
        PilotAnalytics.mediaPlaying(player.playing)
    }
    // This effect is cancelled and restarted whenever playing changes, so the loop only runs while
    // the video is playing.
    androidx.compose.runtime.LaunchedEffect(res.id, player.playing) {
        while (player.playing) {
            delay(5_000L)
            saveNow(false)
        }
    }
    // The state is captured before the update so that the done event fires only on the transition
    // into DONE, not when a finished video is replayed.
    androidx.compose.runtime.LaunchedEffect(player.ended) {
        if (!player.ended) return@LaunchedEffect
        val wasDone = ResProgressRules.state(res, ResourceProgress.get(res.id)) == ResState.DONE
        ResourceProgress.update(res) { p ->
            ResProgressRules.video(res, p, posSec = total, durationSec = total, nowMs = System.currentTimeMillis())
        }
        saveNow(true)
        if (!wasDone && ResProgressRules.state(res, ResourceProgress.get(res.id)) == ResState.DONE) ResourceEvents.done(res)
    }
    androidx.compose.runtime.LaunchedEffect(player.error) {
        if (player.error != null) ResourceEvents.fail(res, if (player.error == 410) "withdrawn" else "player")
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // This effect is keyed on the resource id, so switching resources releases the old controller.
    // On stop, save(true) is used so the write happens even if the player never reported loaded.
    androidx.compose.runtime.DisposableEffect(res.id, lifecycle) {
        val observer = object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) {
                controller.pause()
                saveNow(true)
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            controller.release()
        }
    }
    // Autoplay happens only for an explicit start position and only when the video can actually
    // play right now.
    androidx.compose.runtime.LaunchedEffect(res.id) {
        if (startAt != null && !offline && !cellWait && !withdrawn) {
            start(startAt)
        }
    }
    val posSec = (player.posMs / 1_000).toInt()
    val activePart = video.parts.indexOfLast { posSec >= it.atSec }.coerceAtLeast(0)
    val requestClose = remember(controller, onClose) { { controller.pause(); onClose() } }
    BlSheet(requestClose, "res-video-sheet", false) {
        // For resources presented as animations, the video word in the chip is swapped for the
        // animation word.
        ResSheetHead(
            title = res.title,
            chip = ResourceCopy.chipVideo(ResourceText.time(video.durationSec)).let { c -> if (res.presentAs == ResKind.ANIMATION) c.replaceFirst("ভিডিও", "অ্যানিমেশন") else c },
            onClose = { controller.pause(); onClose() },
        )
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f, false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ResBody {
                VideoStage(
                    Modifier.fillMaxWidth(),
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
                    { fullscreen = true },
                    { showTranscript = !showTranscript },
                    onOpen,
                    null,
                    false,
                )
            }
        }
    }
    // The fullscreen dialog shares the same controller and player state, so playback continues
    // across the switch. Its fullscreen and transcript callbacks are no-ops.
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
                BlIconButton(
                    ResourceIcons.minimize,
                    "পুরো পর্দা থেকে বের হও",
                    { fullscreen = false },
                    Modifier.align(Alignment.TopEnd).padding(8.dp).testTag("res-video-full-exit"),
                    BookTokens.MEDIA_INK,
                )
                Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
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
