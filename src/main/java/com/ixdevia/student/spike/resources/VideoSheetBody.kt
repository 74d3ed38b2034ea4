package com.ixdevia.student.spike.resources

import com.ixdevia.student.spike.ui.icons.ResourceIcons
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.CleanLabel
import com.ixdevia.student.spike.ui.clean.CleanRow
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors
import com.ixdevia.student.spike.ui.theme.BookTokens

/**
 * Body of the video sheet: stage, seek bar, controls, download state, resume card,
 * quote pin, part list, transcript and report row.
 *
 * [start] begins (or prepares) playback at the given second.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.VideoSheetBody(
    res: Res,
    context: Context,
    scope: ResScope,
    video: ResPayload.Video,
    settings: ResSettings,
    controller: VideoController,
    saveNow: State<(Boolean) -> Unit>,
    progress: ResProgress?,
    offline: Boolean,
    cellWait: Boolean,
    colors: BlColors,
    view: ResView,
    partIdx: Int,
    onBack: (Int) -> Unit,
    posSec: Int,
    captions: Caption?,
    withdrawn: Boolean,
    preparing: MutableState<Boolean>,
    ui: State<VideoUi>,
    cellOk: MutableState<Boolean>,
    onOpen: (ResView) -> Unit,
    dur: Int,
    full: MutableState<Boolean>,
    cues: MutableState<List<Cue>>,
    transcript: MutableState<Boolean>,
    resumeAsked: MutableState<Boolean>,
    onAsk: () -> Unit,
    start: (atSec: Int) -> Unit,
) {
    if (res.test) {
        TestTag()
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        val stageModifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
        if (!full.value) {
            // While preparing, show the stage as loading.
            val stageUi = if (preparing.value) ui.value.copy(buffering = true) else ui.value
            // The play callback restarts from 0 once playback has ended or has never begun, and
            // otherwise continues from posSec.
            VideoStage(
                stageModifier,
                scope,
                view,
                stageUi,
                controller,
                cues.value,
                settings.cc && captions != null,
                offline,
                cellWait,
                withdrawn,
                { start(if (ui.value.ended || !ui.value.started) 0 else posSec) },
                {
                    // cellOk is set before start(0) so the start runs with the cellular wait
                    // already cleared.
                    cellOk.value = true
                    start(0)
                },
                { queueDownload(context, scope, res, video, settings) },
                { transcript.value = true },
                onOpen,
                null,
            )
        } else {
            // Fullscreen keeps a blank 16:9 box of the same size in place of the stage, so the
            // seek bar and controls below do not move.
            Box(
                stageModifier.background(
                    BookTokens.mediaBg(colors.dark),
                    RoundedCornerShape(14.dp),
                ),
            )
        }
        // Seeking works only once the controller is loaded and the video is not withdrawn. Seconds
        // become milliseconds as a Long, so 90 s gives 90000 ms.
        SeekRow(ui.value, dur, video.parts, controller.loaded && !withdrawn) {
            controller.seekTo(it * 1000L)
        }
        // Controls are enabled only when the device is online, not waiting on cellular permission
        // and the video is not withdrawn.
        Controls(
            ui.value,
            !offline && !cellWait && !withdrawn,
            captions != null,
            settings.cc,
            {
                // An unloaded controller has nothing to toggle, so the first press starts playback
                // at posSec instead.
                if (!controller.loaded) {
                    start(posSec)
                } else {
                    controller.toggle()
                }
            },
            { controller.skip(it * 1000L) },
            { controller.speed(it) },
            { ResourcePrefs.setCc(context, !settings.cc) },
            { full.value = true },
        )
        if (captions == null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    ResourceIcons.captions,
                    null,
                    Modifier.size(16.dp),
                    tint = colors.textSub,
                )
                Text(
                    "\u09b8\u09be\u09ac\u099f\u09be\u0987\u099f\u09c7\u09b2 \u00b7 \u09b8\u09be\u09ac\u099f\u09be\u0987\u099f\u09c7\u09b2 \u09a8\u09c7\u0987",
                    color = colors.textSub,
                    style = Bl.type.small,
                )
            }
        }
    }

    // Playback is paused, then progress is saved, then the controller is released. Saving
    // therefore happens before release.
    DownloadStatus(context, scope, res, video, settings) {
        controller.pause()
        saveNow.value(true)
        controller.release(true)
    }

    // The resume card shows only before any playback and until one of its two buttons has been
    // pressed.
    if (!ui.value.started && !ui.value.ended && !resumeAsked.value) {
        // The saved position must be past 5 s and the video not marked DONE. At pos 5 no card
        // shows; at pos 6 it does. It is also hidden offline or while waiting on cellular.
        if (progress != null && progress.st != ResState.DONE && progress.pos > 5 && !offline && !cellWait) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(colors.emeraldSoft, RoundedCornerShape(14.dp))
                    .padding(12.dp)
                    .testTag("res-video-resume"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    ResourceCopy.videoResume(ResourceText.time(progress.pos)),
                    color = colors.emeraldInk,
                    fontWeight = FontWeight.Bold,
                    style = Bl.type.label,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CleanCta(
                        "\u09b8\u09c7\u0996\u09be\u09a8 \u09a5\u09c7\u0995\u09c7 \u099a\u09be\u09b2\u09be\u0993",
                        {
                            // resumeAsked is set before starting so the card does not return for
                            // the rest of the sheet.
                            resumeAsked.value = true
                            start(progress.pos)
                        },
                        Modifier,
                        false,
                        true,
                        false,
                        ResourceIcons.play,
                        "res-video-resume-go",
                    )
                    CleanCta(
                        "\u09b6\u09c1\u09b0\u09c1 \u09a5\u09c7\u0995\u09c7",
                        {
                            resumeAsked.value = true
                            start(0)
                        },
                        Modifier,
                        true,
                        true,
                        false,
                        null,
                        "res-video-restart",
                    )
                }
            }
        }
    }

    // The line being played wins over the line the sheet was opened from.
    val spot = scope.lineSpot(view)
    // The playing part's line is used only after playback has started. getOrNull turns an
    // out-of-range partIdx into null, which falls back to the opened spot's refs.
    val nowLine = video.parts.getOrNull(partIdx)?.line?.takeIf { ui.value.started }
    val refs = nowLine?.let { listOf(it) } ?: spot?.refs
    val place = refs?.let { scope.place(it) }
    if (refs != null && place != null) {
        // Trailing spaces and middle dots are trimmed, so a head ending in " · " loses that tail.
        val head = (
            if (nowLine != null) {
                ResourceCopy.videoQuoteHeadNow(place.first, place.second)
            } else {
                ResourceCopy.videoQuoteHead(place.first, place.second)
            }
            ).trimEnd(' ', '\u00b7')
        val text = scope.lineText(refs.first())
        // Progress is saved before going back, and the current posSec is handed back.
        QuotePin(head, text, {
            saveNow.value(true)
            onBack(posSec)
        })
    }

    if (video.parts.isNotEmpty()) {
        Column {
            CleanLabel("\u09ad\u09bf\u09a1\u09bf\u0993\u09b0 \u0985\u0982\u09b6")
            // A part is highlighted only while it is the current part and playback has started.
            video.parts.forEachIndexed { index, part ->
                PartRow(
                    part,
                    index == partIdx && ui.value.started,
                    index == video.parts.lastIndex,
                ) {
                    // A loaded controller seeks to the part. Otherwise playback starts there.
                    if (controller.loaded) {
                        controller.seekTo(part.atSec * 1000L)
                    } else {
                        start(part.atSec)
                    }
                }
            }
        }
    }

    Column {
        // The transcript toggle appears only when captions exist and at least one cue has loaded.
        if (captions != null && cues.value.isNotEmpty()) {
            CleanRow(
                if (transcript.value) {
                    "\u09b2\u09c7\u0996\u09be \u09b2\u09c1\u0995\u09be\u0993"
                } else {
                    "\u09b2\u09c7\u0996\u09be\u09df \u09aa\u09dc\u09cb"
                },
                "\u09aa\u09c1\u09b0\u09cb \u0995\u09a5\u09be \u09b2\u09c7\u0996\u09be\u09df, \u09b8\u09ae\u09df\u09b8\u09b9 \u00b7 \u09a8\u09c7\u099f \u09b2\u09be\u0997\u09c7 \u09a8\u09be",
                Modifier,
                { Icon(ResourceIcons.captions, null) },
                { transcript.value = !transcript.value },
                false,
                false,
                "res-video-transcript",
            )
            if (transcript.value) {
                Column(Modifier.testTag("res-video-transcript-list")) {
                    for (cue in cues.value) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 44.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .clickable(role = Role.Button) {
                                    // A loaded controller seeks to the exact cue millisecond.
                                    // Otherwise playback starts at whole seconds, truncated, so
                                    // 65900 ms starts at 65 s.
                                    if (controller.loaded) {
                                        controller.seekTo(cue.startMs)
                                    } else {
                                        start((cue.startMs / 1000).toInt())
                                    }
                                }
                                .padding(horizontal = 4.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The time label uses the same truncated seconds, so 65900 ms is shown
                            // as 65 s.
                            Text(
                                ResourceText.time((cue.startMs / 1000).toInt()),
                                Modifier.width(44.dp),
                                color = colors.skyInk,
                                fontWeight = FontWeight.Bold,
                                style = Bl.type.small,
                            )
                            Text(
                                cue.text,
                                color = colors.textMain,
                                style = Bl.type.body.copy(fontSize = 15.sp, lineHeight = 26.sp),
                            )
                        }
                    }
                }
            }
        }
        CleanRow(
            "\u09ad\u09c1\u09b2 \u09ae\u09a8\u09c7 \u09b9\u099a\u09cd\u099b\u09c7?",
            "\u09ad\u09bf\u09a1\u09bf\u0993 \u09a8\u09be \u099a\u09b2\u09b2\u09c7 \u09ac\u09be \u09a4\u09a5\u09cd\u09af\u09c7 \u09ad\u09c1\u09b2 \u09a5\u09be\u0995\u09b2\u09c7 \u099c\u09be\u09a8\u09be\u0993",
            Modifier,
            { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) },
            {
                // Playback is paused before the report sheet opens. The report carries the current
                // posSec.
                controller.pause()
                ResourceUi.show(ResSheet.Report(scope.paperId, res.id, posSec))
            },
            false,
            true,
            "res-report-row",
        )
    }

    CreditBlock(ResourceText.credit(res))

    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CleanCta(
            "প্রশ্ন করো",
            {
                // Playback is paused before the ask flow opens.
                controller.pause()
                onAsk()
            },
            Modifier,
            true,
            true,
            false,
            null,
            "res-video-ask",
        )
        CleanCta(
            "বইয়ে ফেরো",
            {
                // Progress is saved before leaving, and posSec is passed back to the book.
                saveNow.value(true)
                onBack(posSec)
            },
            Modifier,
            true,
            true,
            false,
            null,
            "res-video-back",
        )
    }
}
