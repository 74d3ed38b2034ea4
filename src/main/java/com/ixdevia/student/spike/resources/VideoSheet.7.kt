package com.ixdevia.student.spike.resources

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.TactileColors
import com.ixdevia.student.spike.ui.TactileSurface
import com.ixdevia.student.spike.ui.clean.cleanInk
import com.ixdevia.student.spike.ui.theme.Bl

// The fixed speed ladder.
private val SPEEDS = listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f)

// ── Playback controls ───────────────────────────────────────────────

/**
 * The video transport bar: silent rewind/forward, the solid play-tile, an inline speed button,
 * and — pushed to the end — the captions toggle and the single deliberate fullscreen affordance.
 */
@Composable
private fun Controls(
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
    val clean = cleanInk(tokens)
    // An unknown speed falls back to index 1 (1.0x).
    val speedIndex = SPEEDS.indexOf(ui.speed).coerceAtLeast(1)
    // ResourceCopy.VIDEO_SPEEDS is read with the same index as SPEEDS, so the two lists must stay
    // aligned rung for rung and be the same length.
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
                top = clean.btn,
                bottom = clean.lip,
                rim = clean.lip,
                content = clean.onBtn,
            ),
            cornerRadius = 12.dp,
            height = 44.dp,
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
                        // The description lives on the wrapper and switches with ui.playing,
                        // matching the icon choice below.
                        contentDescription = if (ui.playing) "থামাও" else "চালাও"
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The description is null because the surrounding Box already supplies it, which
                // avoids announcing the control twice.
                Icon(
                    imageVector = if (ui.playing) ResourceIcons.pause else ResourceIcons.play,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (enabled) clean.onBtn else tokens.textSub,
                )
            }
        }

        // The button stays clickable even when disabled; the enabled check inside onClick is what
        // drops the seek.
        BlIconButton(
            icon = ResourceIcons.fwd10,
            contentDescription = "১০ সেকেন্ড এগোও",
            onClick = { if (enabled) onSeek(10) },
            modifier = Modifier.testTag("res-video-fwd10"),
        )

        // Inline speed — the only word on the bar.
        val speedShape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp)
        // The minimum height of 44dp matches the play tile and captions box, so the row keeps one
        // touch-target height.
        Box(
            modifier = Modifier
                .heightIn(min = 44.dp)
                .widthIn(min = 64.dp)
                .clip(speedShape)
                .border(1.5.dp, tokens.cardBorder, speedShape)
                .clickable(role = Role.Button) {
                    // Advances one rung and wraps around: from index 4 (2.0x), (4 + 1) % 5 = 0, so
                    // the next speed is SPEEDS[0], 0.75x.
                    onSpeedChange(SPEEDS[(speedIndex + 1) % SPEEDS.size])
                }
                .semantics { contentDescription = speedLabel }
                .padding(horizontal = 10.dp)
                .testTag("res-video-speed"),
            contentAlignment = Alignment.Center,
        ) {
            // The visible text and the semantics description share speedLabel, so what is read
            // aloud matches what is shown.
            Text(
                text = speedLabel,
                color = tokens.textMain,
                fontWeight = FontWeight.Bold,
                style = Bl.type.small.copy(fontSize = 13.5.sp, lineHeight = 22.sp),
            )
        }

        // The weighted spacer absorbs the leftover width, pushing captions and fullscreen to the
        // end of the row.
        Spacer(Modifier.weight(1f))

        // Captions — on, off-but-available, or absent.
        val ccShape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp)
        // The click is disabled when captions are unavailable, so onCaptionsToggle only fires when
        // there is something to toggle.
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
                    // Selected requires availability as well, so accessibility services never
                    // report captions as on when there are none to show.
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
                    // Availability is checked first, so a stale captionsOn never tints the icon
                    // when captions are absent.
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
