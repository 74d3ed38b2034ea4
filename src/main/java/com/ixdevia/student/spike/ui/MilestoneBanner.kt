/*
 * Renders one batch of milestones as a single rounded, bordered panel, either as a celebration
 * card or as plain text rows. MilestoneBanner splits the batch by the celebrate flag. The first
 * celebrating milestone sets the tone, the badge art, the confetti and the haptic. milestoneParts
 * breaks that milestone into title, detail and XP, and any other milestones follow as small lines.
 * With no celebration, CalmRows lists each milestone beside a tone icon. XpBadge draws the XP
 * chip, and the banner hides the chip's description because its own merged text already reads
 * every line.
 */
package com.ixdevia.student.spike.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdevia.student.spike.ui.board.BoardStyle
import com.ixdevia.student.spike.ui.board.BoardUi
import com.ixdevia.student.spike.ui.board.TargetBoard
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.motion.Confetti
import com.ixdevia.student.spike.ui.motion.ConfettiOrigin
import com.ixdevia.student.spike.ui.motion.Haptics
import com.ixdevia.student.spike.ui.motion.LocalReducedMotion
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * Matched once against the milestone text. Its first capture group, when present, becomes the XP
 * amount, and everything from the match start onward is cut from the detail line.
 */
private val XP_TAIL = Regex("")

// ── The slot constant ───────────────────────────────────────────────────────
//
// Minimum height of the celebration row.
val MILESTONE_HEIGHT = 88.dp

/** Splits a rendered milestone into the title and detail lines plus the
 * optional XP badge text. An explicit `title`, `detail` or `xp` field wins
 * over the text parsed from [MilestoneUi.text]. */
fun milestoneParts(m: MilestoneUi): MilestoneParts {
    // The badge renders the amount; the detail line drops the XP tail so the
    // XP never appears twice. An explicit `xp` field wins.
    val tail = XP_TAIL.find(m.text)
    // The explicit xp field is checked before the parsed group, and getOrNull yields null for a
    // match that has no first group.
    val rawXp = m.xp ?: tail?.groupValues?.getOrNull(1)
    // Without a match the full text is kept for the title and detail split.
    val withoutXp = tail?.let { m.text.substring(0, it.range.first) } ?: m.text
    val detailLine = withoutXp.trim().trimEnd(*charArrayOf()).trim()

    // An explicit title skips parsing entirely, so the detail comes only from m.detail and never
    // from the text, while xp still falls back to the parsed value.
    if (m.title != null) return MilestoneParts(m.title, m.detail, rawXp)

    // Only the first '!' counts, and the range check below rejects one in the last position, so a
    // line like "Done!" is not split there.
    val bang = detailLine.indexOf('!')
    val dash = detailLine.indexOf("")
    val (title, detail) =
        if (bang in 0 until detailLine.length - 1) {
            // Splits after the '!' and keeps it in the title: "Streak! 5 days" has bang 6, which
            // is below 13 (length 14 minus 1), giving title "Streak!" and detail "5 days".
            detailLine.substring(0, bang + 1) to detailLine.substring(bang + 1).trim()
        } else if (dash > 0) {
            detailLine.substring(0, dash) to detailLine.substring(dash + 3).trim()
        } else {
            // When neither split applies, the whole line becomes the title and the empty detail
            // turns into null below.
            detailLine to ""
        }
    // m.detail overrides the parsed detail, and a blank parsed detail becomes null so the banner
    // skips that Text.
    return MilestoneParts(
        title.trim(),
        m.detail ?: detail.takeIf { it.isNotBlank() },
        rawXp,
    )
}

/** The milestone banner.
 *
 * `celebrate = true` milestones take the Emerald card: the board lifted as a
 * celebration icon, confetti, a success haptic, and the title and detail
 * lines. Other milestones render as calm text rows. Reduced-motion sessions
 * (`LocalReducedMotion`) keep the banner and all text but skip confetti.
 * The banner is a polite live region, and [haptics] turns the success
 * haptic off. */
@Composable
fun MilestoneBanner(
    milestones: List<MilestoneUi>,
    ui: BoardUi?,
    modifier: Modifier = Modifier,
    haptics: Boolean = true,
) {
    // An empty batch draws nothing, not even the bordered panel.
    if (milestones.isEmpty()) return
    val colors = Bl.colors
    // Both lists keep the input order; only the first celebrating milestone gets the card layout,
    // and the rest are listed as small lines after its detail.
    val celebration = milestones.filter { it.celebrate }
    val calm = milestones.filter { !it.celebrate }
    val celebrate = celebration.firstOrNull()
    // Without a celebration, any non-Amber row turns the panel Emerald.
    val tone =
        celebrate?.tone ?: if (calm.any { it.tone != MilestoneTone.Amber }) MilestoneTone.Emerald else MilestoneTone.Amber
    // Wash, accent and ink all follow the single tone, and any tone other than Emerald takes the
    // amber palette. Calm rows [Amber, Emerald] give Emerald, while all-Amber rows stay Amber.
    val wash = if (tone == MilestoneTone.Emerald) colors.emeraldSoft else colors.amberSoft
    val accent = if (tone == MilestoneTone.Emerald) colors.emerald else colors.amber
    val ink = if (tone == MilestoneTone.Emerald) colors.emeraldInk else colors.amberInk
    val view = LocalView.current
    // When this flag is set, the confetti below is left out.
    val reducedMotion = LocalReducedMotion.current
    // Keyed on the batch only, never on `haptics`.
    var confettiTrigger by remember { mutableIntStateOf(0) }
    // Restarts whenever the milestones list changes by equality. Each restart bumps the remembered
    // counter, which fires a new confetti burst once per batch. A batch without a celebration
    // leaves both the counter and the haptic untouched.
    LaunchedEffect(milestones) {
        if (celebrate != null) {
            confettiTrigger++
            if (haptics) Haptics.success(view)
        }
    }
    val shape = RoundedCornerShape(18.dp)
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(shape)
                .background(wash)
                .border(if (celebrate != null) 2.dp else 1.5.dp, accent, shape)
                .semantics(mergeDescendants = true) {
                    // A polite live region announces new content without interrupting speech in
                    // progress, and the merged node reads as one unit.
                    liveRegion = LiveRegionMode.Polite
                }
                .testTag("milestone-banner"),
    ) {
        if (celebrate == null) {
            // Calm path: no lifted board, no confetti and no haptic, only the tone-tinted border
            // and the rows.
            CalmRows(calm, ink)
        } else {
            // The screen reader announces the combined lines, not the
            // split pieces.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = MILESTONE_HEIGHT)
                        // The merged accessibility text announces every milestone.
                        .semantics(mergeDescendants = false) {
                            // Reads every milestone's full text, celebrating ones first, joined by
                            // newlines. The children below clear their own semantics, so nothing
                            // is read twice.
                            text = AnnotatedString((celebration + calm).joinToString("\n") { it.text })
                        }.padding(start = 8.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The celebrated badge: the board lifted into the banner,
                // with the confetti burst.
                Box(
                    modifier = Modifier.size(80.dp, 72.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The board is lifted only for an Emerald celebration with a board present; an
                    // Amber celebration or a null ui falls back to the icon pedestal.
                    if (ui != null && celebrate.tone == MilestoneTone.Emerald) {
                        // The empty lambda gives the mini board no action.
                        TargetBoard(
                            ui,
                            {},
                            dp = 64.dp,
                            style = BoardStyle.Mini,
                        )
                    } else {
                        // Without a board to lift, the bare icon pedestal
                        // stands in.
                        Box(
                            modifier =
                                Modifier
                                    .size(56.dp)
                                    .background(colors.card, CircleShape)
                                    .border(2.dp, accent, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                if (celebrate.tone == MilestoneTone.Amber) {
                                    // Amber celebrations show the shield icon, and every other
                                    // tone shows sparkles.
                                    BlIcons.shieldCheck
                                } else {
                                    BlIcons.sparkles
                                },
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = ink,
                            )
                        }
                    }
                    if (!reducedMotion) {
                        // Drawn over the badge box. Its count comes from the remembered trigger,
                        // which stays at 0 until the effect first runs.
                        Confetti(
                            count = confettiTrigger,
                            modifier =
                                Modifier
                                    .matchParentSize()
                                    .testTag("milestone-confetti"),
                            origin = ConfettiOrigin.Radial,
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                // Title, optional detail, then the remaining milestones.
                val parts = milestoneParts(celebrate)
                // At large font scale the XP badge moves under the text column.
                val wrapTrophy = LocalDensity.current.fontScale >= 1.5f
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // clearAndSetSemantics {} keeps the title out of the tree, so only the row's
                    // merged text is announced.
                    Text(
                        parts.title,
                        style = Bl.type.title.copy(fontSize = 20.sp, lineHeight = 32.sp),
                        fontWeight = FontWeight.Bold,
                        color = ink,
                        modifier = Modifier.testTag("milestone-title").clearAndSetSemantics {},
                    )
                    // Only a non-null detail gets a line.
                    parts.detail?.let {
                        Text(
                            it,
                            style = Bl.type.body,
                            color = colors.textMain,
                            modifier = Modifier.clearAndSetSemantics {},
                        )
                    }
                    (celebration.drop(1) + calm).forEach {
                        // The remaining milestones show their raw text, unsplit and with any XP
                        // tail still included.
                        Text(
                            it.text,
                            style = Bl.type.small,
                            fontWeight = FontWeight.SemiBold,
                            color = colors.textMain,
                            modifier = Modifier.clearAndSetSemantics {},
                        )
                    }
                    if (wrapTrophy) {
                        parts.xp?.let {
                            // Wrapped layout: the chip sits under the text lines at the column's
                            // start.
                            XpBadge(it, modifier = Modifier.padding(top = 4.dp), withDescription = false)
                        }
                    }
                }
                // Otherwise the chip sits right of the column. The weighted column then takes
                // whatever width the badge box and chip leave.
                if (!wrapTrophy) {
                    parts.xp?.let {
                        Spacer(Modifier.width(8.dp))
                        XpBadge(it, withDescription = false)
                    }
                }
            }
        }
    }
}

/** The amber XP chip: gem glyph plus the amount.
 * [withDescription] sets the chip's content description; the banner passes
 * false since its merged text already carries the line. */
@Composable
fun XpBadge(
    xp: String,
    modifier: Modifier = Modifier,
    withDescription: Boolean = true,
) {
    val colors = Bl.colors
    // The Int argument is a percent, so 50 rounds both ends into a pill.
    val shape = RoundedCornerShape(50)
    Row(
        modifier =
            modifier
                .testTag("milestone-xp")
                .background(colors.amberSoft, shape)
                .border(1.5.dp, colors.amber, shape)
                .padding(horizontal = 10.dp, vertical = 4.dp)
                .clearAndSetSemantics {
                    // With withDescription false the chip has no semantics at all, because
                    // clearAndSetSemantics also drops the gem icon and the amount text.
                    if (withDescription) contentDescription = xp + ""
                },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(BlIcons.gem, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.amberInk)
        Spacer(Modifier.width(4.dp))
        // softWrap off and a single line keep the amount from breaking inside the chip.
        Text(
            xp,
            style = Bl.type.label,
            fontWeight = FontWeight.Bold,
            color = colors.amberInk,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/** Calm rows (no celebration). */
@Composable
private fun CalmRows(
    milestones: List<MilestoneUi>,
    tint: Color,
) {
    val colors = Bl.colors
    // The column is at least 56dp tall and centers its rows vertically, so a single row sits in
    // the middle.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.Start,
    ) {
        for (m in milestones) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Amber rows get the wrench in amber ink, and all other tones get a check in the
                // caller's tint, which is the panel's ink.
                val (icon, iconTint) =
                    if (m.tone == MilestoneTone.Amber) {
                        BlIcons.wrench to colors.amberInk
                    } else {
                        BlIcons.check to tint
                    }
                Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = iconTint)
                Spacer(Modifier.width(10.dp))
                // Calm rows show the full text unsplit, so any XP tail stays in the line.
                Text(m.text, style = Bl.type.label, fontWeight = FontWeight.SemiBold, color = colors.textMain)
            }
        }
    }
}
