/*
 * Draws the resource overlay on top of the shell: a back pill, a toast, and whichever resource
 * sheet `ResourceUi.sheet` currently holds. The host collects several state flows: the sheet, pill
 * and toast from `ResourceUi`, notices from `ResourceGraph`, and the paper list from the learning
 * repository snapshot. Notices are passed on to the toast, and the toast and the pill each clear
 * themselves after a delay. The active sheet is resolved against a scope built for its paper. A
 * player sheet must also pass `beforeOpen`, and then the sheet type decides which sheet composable
 * is drawn. The private helpers `back`, `ask` and `open` close the current sheet and hand control
 * to an open reader, to a pushed `BookReader` route or to a new sheet.
 */
package com.ixdevia.student.spike.resources

import com.ixdevia.student.spike.ui.icons.ResourceIcons
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.PilotOverlay
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.ask.VideoAsk
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.delay

/**
 * Mounts the open resource sheet over the shell, together with the video
 * back pill and the transient toast.
 */
@Composable
fun BoxScope.ResourceSheetHost(
    nav: Navigator,
) {
    val context = LocalContext.current
    val current by ResourceUi.sheet.collectAsState()
    val pill by ResourceUi.pill.collectAsState()
    val toast by ResourceUi.toast.collectAsState()
    val notice by ResourceGraph.notice.collectAsState()
    // The repository lookup is remembered per context, so it is not repeated on each
    // recomposition. A null snapshot gives an empty paper list.
    val snapshot by remember(context) { LearningGraph.repository(context).snapshot }.collectAsState()
    val papers = snapshot?.papers ?: emptyList()

    // Each notice is shown as a toast and then reset to null. Because the key changes back to
    // null, a later notice with the same value starts this effect again.
    LaunchedEffect(notice) {
        notice?.let {
            ResourceUi.say(it)
            ResourceGraph.notice.value = null
        }
    }
    // The effect is keyed on the toast, so a different toast arriving during the delay cancels the
    // old timer and starts a fresh 3-second one.
    LaunchedEffect(toast) {
        if (toast != null) {
            delay(3_000)
            ResourceUi.toast.value = null
        }
    }
    // The pill clears itself once its time runs out, unless another pill
    // has replaced it meanwhile.
    LaunchedEffect(pill) {
        val expiring = pill ?: return@LaunchedEffect
        // The wait is the time left until `until`. For example, a pill made at time T with until =
        // T + 9000 waits 9000 ms. A pill that has already expired waits 0 ms and is cleared at
        // once.
        delay((expiring.until - System.currentTimeMillis()).coerceAtLeast(0))
        // The pill is cleared only if the flow still holds a value equal to the one this effect
        // waited on, so a newer pill is left alone.
        if (ResourceUi.pill.value == expiring) ResourceUi.pill.value = null
    }

    pill?.let { BackPillChip(it, Modifier.align(Alignment.BottomStart).padding(start = 12.dp, bottom = 14.dp)) }

    // The toast sits above the navigation bars.
    AnimatedVisibility(
        visible = toast != null,
        modifier =
            Modifier
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(start = 16.dp, end = 16.dp, bottom = 72.dp),
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        val colors = Bl.colors
        Box(
            modifier =
                Modifier
                    .widthIn(max = 480.dp)
                    .fillMaxWidth()
                    .background(colors.glassNav, RoundedCornerShape(14.dp))
                    .border(1.dp, colors.glassBorder, RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite }
                    .testTag("res-toast"),
        ) {
            // While the toast fades out it is already null, so the exiting box shows empty text.
            Text(toast ?: "", color = colors.textMain, style = Bl.type.small.copy(fontSize = 14.5.sp), fontWeight = FontWeight.SemiBold)
        }
    }

    // Without an active sheet, nothing below the pill and toast is composed.
    val active = current ?: return
    // The scope is built from the sheet's paper and the snapshot's papers. When none results, no
    // sheet is drawn.
    val s = rememberResScope(active.paperId, papers) ?: return

    // A player sheet stays hidden until `beforeOpen` allows its resource;
    // the check repeats every minute while it is allowed.
    if (active is ResSheet.Player) {
        val returningTo = s.view(active.id) ?: return
        // The state is keyed on the resource, so switching to another resource hides the sheet
        // again until its own check passes.
        var allowed by remember(returningTo.res) { mutableStateOf(false) }
        LaunchedEffect(returningTo.res) {
            // The loop re-checks every 60 s for as long as the answer stays true. The first false
            // ends the effect with `allowed` left false, which removes the sheet. Changing the
            // resource or leaving the composition cancels the loop.
            while (true) {
                allowed = ResourceUi.beforeOpen(returningTo.res)
                if (!allowed) return@LaunchedEffect
                delay(60_000)
            }
        }
        if (!allowed) return
    }

    // `playedView` is null for every sheet type other than a player.
    val playedView = (active as? ResSheet.Player)?.let { s.view(it.id) }
    // `PilotOverlay` is composed for every sheet except a player showing a video or a videobook.
    // The screen name uses the payload class name, for example "Resource_Note". For non-player
    // sheets it falls back to the sheet class name, for example "Resource_Pick".
    if (playedView?.res?.payload !is ResPayload.Video && playedView?.res?.let(::isVideobook) != true) {
        PilotOverlay(
            key = "resource-sheet",
            screen = "Resource_${playedView?.res?.payload?.javaClass?.simpleName ?: active.javaClass.simpleName}",
            bookId = playedView?.res?.id ?: active.paperId,
        )
    }

    when (active) {
        is ResSheet.Player -> {
            val view = s.view(active.id)
            if (view == null) {
                // The requested resource is missing: once the scope has its
                // set, close the sheet outside the composition pass.
                if (s.set != null) {
                    LaunchedEffect(active) { ResourceUi.close() }
                }
                return
            }
            val from = active.from
            val anchor = active.startAt
            // Only this callback passes a playback position to `back`, which lets a video leave a
            // back pill. The other sheets pass null.
            val backTo = { pos: Int -> back(s, nav, active, view, pos) }
            val askReader = { ask(s, nav, view) }
            val openOther = { other: ResView -> open(active, s, other, "player") }
            val close = { ResourceUi.close() }
            when {
                view.res.payload is ResPayload.Video ->
                    VideoSheet(s, view, from, anchor, onBack = backTo, onAsk = askReader, onOpen = openOther, onClose = close)
                view.res.payload is ResPayload.Scene ->
                    SceneSheet(s, view, onBack = { back(s, nav, active, view, null) }, onClose = close)
                isVideobook(view.res) ->
                    VideobookSheet(s, view, onClose = close, onAsk = { chapter -> ask(s, nav, view, chapter) })
                view.res.payload is ResPayload.HtmlSim ->
                    HtmlSimSheet(s, view, close)
                view.res.payload is ResPayload.Note ->
                    NoteSheet(s, view, onBack = { back(s, nav, active, view, null) }, onClose = close)
                view.res.payload is ResPayload.Diagram ->
                    FigureSheet(s, view, onBack = { back(s, nav, active, view, null) }, onClose = close)
                view.res.payload is ResPayload.Link ->
                    LinkSheet(s, view, onClose = close)
            }
        }
        is ResSheet.Gate -> {
            val view = s.view(active.id) ?: return
            GateSheet(
                onShow = {
                    val occurrence =
                        view.spots.mapNotNull { it.gate?.occurrenceId }
                            .firstOrNull { it !in s.shown }
                    val reader = ResourceUi.reader
                    if (occurrence != null && reader != null && reader.reveal(occurrence)) {
                        // The occurrence is recorded as shown and an open event is logged. The
                        // gate is then replaced by a player sheet for the same resource, which
                        // starts with no `startAt`.
                        ResourceUi.shown.value = ResourceUi.shown.value + occurrence
                        ResourceEvents.open(view.res, active.from)
                        ResourceUi.show(
                            ResSheet.Player(
                                paperId = active.paperId,
                                id = view.id,
                                from = active.from,
                            ),
                        )
                    } else {
                        back(s, nav, active, view, null)
                    }
                },
                onClose = { ResourceUi.close() },
            )
        }
        is ResSheet.Pick ->
            PickSheet(s, active.ids, onOpen = { open(active, s, it, active.from) }, onClose = { ResourceUi.close() })
        is ResSheet.TopicList ->
            TopicListSheet(
                scope = s,
                topics = active.topics,
                title = active.title,
                onOpen = { open(active, s, it, active.from) },
                onDownloadAll = { downloadable ->
                    ResourceUi.show(
                        ResSheet.DownloadAll(
                            paperId = active.paperId,
                            ids = downloadable.map(ResView::id),
                        ),
                    )
                },
                onClose = { ResourceUi.close() },
            )
        is ResSheet.DownloadAll ->
            DownloadAllSheet(s, active.ids, onClose = { ResourceUi.close() })
        is ResSheet.Report -> {
            val view = s.view(active.id) ?: return
            ResReportSheet(s, view, active.pos, onClose = { ResourceUi.close() })
        }
    }
}

private fun back(
    s: ResScope,
    nav: Navigator,
    active: ResSheet,
    view: ResView,
    pos: Int?,
) {
    // The line refs are read before the sheet is closed. Without refs, going back only closes the
    // sheet.
    val refs = s.lineSpot(view)?.refs
    ResourceUi.close()
    if (refs == null) return
    val reader = ResourceUi.reader
    // An open reader handles the return itself.
    if (reader?.back(refs) == true) return
    // Otherwise open the book reader at the first referenced line.
    nav.push(Route.BookReader(refs.first().value))
    // Only a video leaves a pill to return to its playback position.
    if (pos != null && view.res.payload is ResPayload.Video) {
        // For example, going back from a video at pos 125 creates a pill that lives 9000 ms. The
        // `LaunchedEffect(pill)` above clears it unless it is tapped first.
        ResourceUi.pill.value = BackPill(active.paperId, view.id, pos, System.currentTimeMillis() + 9_000)
    }
}

/**
 * The refs come from the video question when it has any, otherwise from the scope's line spot,
 * otherwise they are empty. The topic is taken from the view's first spot.
 */
private fun ask(s: ResScope, nav: Navigator, view: ResView, videoAsk: VideoAsk? = null) {
    val spot = s.lineSpot(view)
    ResourceUi.close()
    val playbackRefs = videoAsk?.refs?.takeIf { it.isNotEmpty() }
    val refs = playbackRefs ?: spot?.refs ?: emptyList()
    val topicId = view.spots.firstOrNull()?.topicId
    val reader = ResourceUi.reader
    if (reader != null) {
        // An open reader always receives the question, with an empty topic id when the view has no
        // spots.
        reader.ask(refs, topicId.orEmpty(), videoAsk)
    } else if (videoAsk != null || refs.isNotEmpty()) {
        nav.push(Route.BookReader(refs.firstOrNull()?.value, topicId = topicId, video = videoAsk))
    }
}

private fun open(
    parent: ResSheet,
    s: ResScope,
    view: ResView,
    from: String,
) {
    // The `from` tag is passed through unchanged: "player" when a video opens another resource, or
    // the parent sheet's own `from` for the pick and topic lists. Whether the view is locked is
    // decided by the scope.
    ResourceUi.open(
        paperId = parent.paperId,
        view = view,
        from = from,
        locked = s.locked(view),
    )
}

/**
 * Chip that reopens the video player at the position saved in the pill.
 */
@Composable
private fun BackPillChip(
    pill: BackPill,
    modifier: Modifier,
) {
    // The chip sits bottom-start above the navigation bars. `RoundedCornerShape(50)` is 50
    // percent, which rounds the ends into a pill.
    val colors = Bl.colors
    Row(
        modifier =
            modifier
                .windowInsetsPadding(WindowInsets.navigationBars)
                .heightIn(min = 44.dp)
                .background(colors.glassNav, RoundedCornerShape(50))
                .border(1.dp, colors.glassBorder, RoundedCornerShape(50))
                .clickable(role = Role.Button) {
                    // The pill is cleared before the player is shown, so the chip disappears at
                    // once. The reopened player carries the "ret" source tag and starts at the
                    // saved position.
                    ResourceUi.pill.value = null
                    ResourceUi.show(ResSheet.Player(pill.paperId, pill.id, "ret", pill.pos))
                }
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .testTag("res-back-pill"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(ResourceIcons.play, null, tint = colors.emeraldInk, modifier = Modifier.size(16.dp))
        // The label shows the saved position as formatted by `ResourceText.time`, placed inside
        // the back-pill copy.
        Text(ResourceCopy.videoBackpill(ResourceText.time(pill.pos)), color = colors.textMain, style = Bl.type.small, fontWeight = FontWeight.Bold)
    }
}
