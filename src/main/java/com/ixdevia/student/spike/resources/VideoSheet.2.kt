package com.ixdevia.student.spike.resources

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/* ------------------------------------------------------------ playback */

/** The file for [quality], or else the lowest-resolution file. */
private fun pickFile(payload: ResPayload.Video, quality: String): VideoFile =
    payload.file(quality) ?: payload.files.minByOrNull { it.height }!!

/** Records the current position; does nothing until playback has started. */
private fun saveProgress(controller: VideoController, res: Res, durationSec: Int, local: Boolean,
                         file: VideoFile?, quality: String, net: Net, ui: State<VideoUi>, isFinal: Boolean) {
    val atSec = (controller.positionMs / 1000).toInt()
    if (!ui.value.started && !isFinal) return
    // A final save is also skipped when playback never started.
    if (!ui.value.started) return
    // Captured before the update so the transition into DONE can be detected.
    val before = ResProgressRules.state(res, ResourceProgress.get(res.id))
    ResourceProgress.update(res, !isFinal) { progress ->
        ResProgressRules.video(res, progress, atSec, durationSec, System.currentTimeMillis())
    }
    // Speed is sent as a percentage, e.g. 1.25 becomes 125.
    ResourceEvents.progress(res, atSec, durationSec, if (local) file?.q else quality,
        if (local) "local" else net.wire, (ui.value.speed * 100).toInt(), isFinal)
    // The done event fires only on the transition into DONE, so later saves of a finished video
    // don't repeat it.
    if (before != ResState.DONE && ResProgressRules.state(res, ResourceProgress.get(res.id)) == ResState.DONE) {
        ResourceEvents.done(res)
    }
}

private fun startPlayback(scope: CoroutineScope, starting: MutableState<Boolean>,
                          file: VideoFile?, quality: String, res: Res, controller: VideoController,
                          store: MediaStore, payload: ResPayload.Video, atSec: Int) {
    // Ignores repeat taps while a start is in flight; the finally below clears the flag even on
    // the early return or an exception.
    if (starting.value) return
    starting.value = true
    scope.launch {
        var uri: Uri? = null
        try {
            // A stored copy is preferred; otherwise the URL for the chosen or lowest-resolution
            // file is streamed.
            val local = file?.let { withContext(Dispatchers.IO) { store.loadFile(it.sha256) } }
            if (local != null) uri = Uri.fromFile(local)
            if (uri == null) {
                val url = ResourceMediaUrls.of(pickFile(payload, quality).sha256)
                if (url != null) uri = Uri.parse(url)
            }
            if (uri == null) {
                ResourceEvents.fail(res, "no-source"); return@launch
            }
            // Seconds to milliseconds, e.g. 75 s starts at 75000 ms.
            controller.load(uri, atSec * 1000L)
            controller.play()
        } finally {
            starting.value = false
        }
    }
}

/* --------------------------------------------------------------- lifecycle */

private fun DisposableEffectScope.ObserveLifecycle(lifecycle: Lifecycle,
                                                   controller: VideoController,
                                                   onSave: State<(Boolean) -> Unit>): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_PAUSE -> { controller.pause(); onSave.value.invoke(true) }
            Lifecycle.Event.ON_STOP -> controller.release()
            else -> {}
        }
    }
    lifecycle.addObserver(observer)
    return onDispose {
        lifecycle.removeObserver(observer)
        // Saves before release, so the position is read while the controller still exists.
        onSave.value.invoke(true)
        controller.release()
    }
}

/* ------------------------------------------------------------- download */

private fun queueDownload(context: Context, scope: ResScope, res: Res,
                          payload: ResPayload.Video, settings: ResSettings) {
    // The preferred quality counts only if it can go offline, else the first offline file; with
    // none, nothing is queued.
    val file = payload.file(settings.quality)?.takeIf { it.offline }
        ?: payload.files.firstOrNull { it.offline }
        ?: return
    ResourceDownloads.attach(context)
    ResourceDownloads.enqueue(DlRequest(sha = file.sha256, expectedBytes = file.bytes,
        purpose = MediaPurpose.VIDEO, paperId = scope.paperId,
        resourceId = res.id, quality = file.q))
    ResourceEvents.download(res, file.q, file.bytes, scope.net)
    ResourceUi.say("Wi-Fi পেলে নামবে")
}
