package com.ixdevia.student.spike.session

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdevia.student.spike.learn.engine.EngineCopy
import com.ixdevia.student.spike.learn.engine.FeedbackAction
import com.ixdevia.student.spike.learn.engine.SessionInput
import com.ixdevia.student.spike.learn.engine.SessionView
import com.ixdevia.student.spike.ui.ContentWidth
import com.ixdevia.student.spike.ui.MilestoneBanner
import com.ixdevia.student.spike.ui.card.LearnIcons
import com.ixdevia.student.spike.ui.clean.SessionParts
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.motion.Confetti
import com.ixdevia.student.spike.ui.motion.ConfettiOrigin
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * The mark circle is 32 dp inside this 56 dp box, which leaves 12 dp on each side for the radial
 * confetti.
 */
private val MARK_BOX = 56.dp

@Composable
internal fun FeedbackContent(
    model: SessionScreenModel,
    view: SessionView.Feedback,
    onCommand: (SessionCommand) -> Unit,
) {
    // Book rows are dropped when book links are not available; everything else always shows.
    val links = bookFeedbackSlots(view.actions).filter { actionShown(it.first, model.bookLinks) }
    Native {
        // Secondary CTAs first.
        links.forEach { (action, slot) ->
            if (slot == FeedbackSlot.Secondary) {
                // The Secondary slots render as full CTAs above the quieter link styles.
                SessionParts.Cta(
                    text = action.label(), onClick = { onCommand(commandOf(action)) }, quiet = true,
                    icon = actionIcon(action), testTag = actionTag(action))
            }
        }
        // Prominent book links as quiet links.
        links.forEach { (action, slot) ->
            if (slot == FeedbackSlot.Prominent) {
                SessionParts.QuietLink(text = action.label(), onClick = { onCommand(commandOf(action)) },
                    icon = actionIcon(action), testTag = actionTag(action))
            }
        }
        // The remaining book links as list rows, followed by the explain row when the AI is online.
        val quiet = links.filter { it.second == FeedbackSlot.Link }.map { it.first }
        val explain = explainOffered(view)
        // The list appears only when there is at least one book row or an online explain row.
        // Offline, explain falls to the note below instead.
        if (quiet.isNotEmpty() || (explain && model.aiOnline)) {
            Column(Modifier.fillMaxWidth().testTag("session-book-links")) {
                // Counts the explain row so that the last book row gets a divider only when an
                // explain row follows. With 2 book rows plus explain, total is 3 and both book
                // rows are divided. Without explain, total is 2 and only the first is.
                val total = quiet.size + if (explain && model.aiOnline) 1 else 0
                quiet.forEachIndexed { i, action ->
                    SessionParts.ListRow(
                        title = action.label(),
                        divider = i < total - 1,
                        leading = {
                            SessionParts.Dot(actionIcon(action), fill = Bl.colors.innerBox, tint = Bl.colors.textMain)
                        },
                        trailing = { Icon(LearnIcons.arrowRight, null, Modifier.size(18.dp)) },
                        onClick = { onCommand(commandOf(action)) },
                        testTag = actionTag(action),
                    )
                }
                // Always the last row, so it never draws a divider.
                if (explain && model.aiOnline) SessionParts.ListRow(
                    title = "আরও বুঝিয়ে বলো",
                    divider = false, leading = { SessionParts.Dot(LearnIcons.sparkle) },
                    trailing = { Icon(LearnIcons.arrowRight, null, Modifier.size(18.dp)) },
                    onClick = { onCommand(SessionCommand.Explain) }, testTag = "session-explain",
                )
            }
        }
        // Offline, a short note stands in for the explain row.
        if (explain && !model.aiOnline) AiOfflineLine()
    }
}

/** Maps a feedback action to the command the controller takes. */
internal fun commandOf(a: FeedbackAction): SessionCommand = when (a) {
    is FeedbackAction.Next -> SessionCommand.Input(SessionInput.Next)
    // SolutionNext and ExampleTryNow are matched by equality. Next and the book actions are
    // matched by type because they carry data.
    FeedbackAction.SolutionNext -> SessionCommand.Input(SessionInput.SolutionNext)
    // Trying the example moves on like a plain Next.
    FeedbackAction.ExampleTryNow -> SessionCommand.Input(SessionInput.Next)
    // Book links are handed to the host.
    is FeedbackAction.OpenTeaching, is FeedbackAction.ReadTopic,
    is FeedbackAction.OtherBooks, is FeedbackAction.ReportAnswer -> SessionCommand.Book(a)
}

/** A leading glyph for a feedback affordance, or null when it has none. */
internal fun actionIcon(a: FeedbackAction): ImageVector? = when (a) {
    // OpenTeaching shows a download glyph until its book is installed.
    FeedbackAction.SolutionNext -> LearnIcons.arrowRight
    is FeedbackAction.OpenTeaching -> if (a.installed) BlIcons.bookOpen else BlIcons.download
    is FeedbackAction.ReadTopic -> BlIcons.bookOpen
    is FeedbackAction.OtherBooks -> BlIcons.copy
    is FeedbackAction.ReportAnswer -> BlIcons.flag
    FeedbackAction.ExampleTryNow -> BlIcons.pencil
    // Next has no glyph.
    is FeedbackAction.Next -> null
}

/** Test tag per affordance. */
internal fun actionTag(a: FeedbackAction): String = when (a) {
    is FeedbackAction.Next -> "session-action-next"
    // Each affordance gets its own tag, so the same action keeps one tag whether it renders as a
    // CTA, a quiet link or a list row.
    FeedbackAction.SolutionNext -> "session-action-solution-next"
    is FeedbackAction.OpenTeaching -> "session-action-teaching"
    is FeedbackAction.ReadTopic -> "session-action-read-topic"
    is FeedbackAction.OtherBooks -> "session-action-other-books"
    is FeedbackAction.ReportAnswer -> "session-action-report"
    FeedbackAction.ExampleTryNow -> "session-action-example-try"
}

/** The teaching, read-topic and other-books rows show only when book links are available;
 *  every other affordance always shows. */
internal fun actionShown(a: FeedbackAction, bookLinks: Boolean): Boolean = when (a) {
    is FeedbackAction.OpenTeaching, is FeedbackAction.ReadTopic,
    is FeedbackAction.OtherBooks -> bookLinks
    else -> true
}

/** Largest share of the bounded available height the feedback panel may take. */
private const val PANEL_MAX_SHARE = 0.6f

@Composable
internal fun FeedbackPanel(
    model: SessionScreenModel,
    view: SessionView.Feedback,
    onCommand: (SessionCommand) -> Unit,
    navPadding: Boolean,
) {
    val c = Bl.colors
    // The panel state is rebuilt only when one of these keys changes. A change to any other field
    // of view reuses the remembered value.
    val ui = remember(view.cardJson, view.tone, view.hit, view.board, view.milestones) { feedbackPanelOf(view) }
    // Each tone picks a soft background and a matching ink for the title and mark.
    val (bg, ink) = when (ui.tone) {
        PanelTone.Ok -> c.emeraldSoft to c.emeraldInk
        PanelTone.No -> c.roseSoft to c.roseInk
        PanelTone.Info -> c.skySoft to c.skyInk
    }
    // The primary slot's action drives the CTA; without one it is a plain Next.
    val next = bookFeedbackSlots(view.actions).firstOrNull { it.second == FeedbackSlot.Primary }?.first
        ?: FeedbackAction.Next("পরেরটা")
    // The panel caps its height at PANEL_MAX_SHARE of a bounded viewport.
    Column(
        modifier = Modifier.fillMaxWidth()
            .layout { m, constraints ->
                val measured = m.measure(
                    if (constraints.hasBoundedHeight) {
                        // Caps the height at 60% of the bounded maximum, so a 2000 px maximum
                        // allows 1200 px. Raising the cap to minHeight keeps the constraints valid
                        // when the minimum is larger than 60% of the maximum.
                        val capped = (constraints.maxHeight * PANEL_MAX_SHARE).toInt().coerceAtLeast(constraints.minHeight)
                        constraints.copy(maxHeight = capped)
                    } else {
                        // With unbounded height the panel measures at its natural size with no
                        // cap.
                        constraints
                    },
                )
                // The panel takes exactly the size it measured at, so it can be shorter than the
                // incoming maximum.
                layout(measured.width, measured.height) { measured.place(0, 0) }
            }
            // A solid rounded surface in the verdict's soft tone.
            .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
            .background(bg)
            .then(if (navPadding) Modifier.windowInsetsPadding(WindowInsets.navigationBars) else Modifier)
            .padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 16.dp)
            .testTag("sticky-actions"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ContentWidth(Modifier.testTag("session-feedback-panel")) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Milestones just crossed show as a banner with the verdict; it scrolls when tall.
                if (view.milestones.isNotEmpty()) {
                    // weight(fill = false) lets the banner shrink into whatever space the capped
                    // panel has left, so the verdict and CTA stay visible and only the banner
                    // scrolls.
                    Box(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                        MilestoneBanner(
                            view.milestones.map { it.toUi(model.titles) },
                            ui = model.boardOf(view.board), haptics = model.haptics,
                        )
                    }
                }
                // A calm verdict mark + small ink title, announced politely as one node.
                Row(Modifier.fillMaxWidth()
                    .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite; contentDescription = ui.spoken }
                    .testTag("session-feedback-verdict"),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    VerdictMark(ui, ink, view.cardJson)
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) makes the title column take the spare width, which pushes the xp
                    // pill to the row's end.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // The verdict title.
                        Text(ui.title, color = ink, style = Bl.type.label.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 29.sp), modifier = Modifier.testTag("session-feedback-title"))
                        // Optional detail line under the title.
                        ui.meta?.let { Text(it, color = c.textMain, style = Bl.type.small, modifier = Modifier.testTag("session-feedback-meta")) }
                    }
                    // A zero or negative xp value hides the pill and its spacer.
                    if (ui.xp > 0) { Spacer(Modifier.width(8.dp)); SessionParts.XpPill(EngineCopy.xp(ui.xp), Modifier.testTag("session-feedback-xp")) }
                }
                // Next and example-try use the session's next label; other actions their own label.
                SessionParts.Cta(
                    text = (if (next is FeedbackAction.Next || next == FeedbackAction.ExampleTryNow) nextLabelOf(view, model.bar) else null)
                        ?: next.label(),
                    onClick = { onCommand(commandOf(next)) },
                    quiet = !ui.right,
                    testTag = actionTag(next),
                )
            }
        }
    }
}

/**
 * The verdict mark: a small circle with the verdict glyph, with confetti around it when the
 * answer is celebrated.
 */
@Composable
private fun VerdictMark(ui: FeedbackPanelUi, ink: Color, cardJson: String) {
    val c = Bl.colors
    // The filled mark depends on an exact match with this title text. Changing the copy in
    // feedbackPanelOf without changing it here drops the filled style.
    val isWellDone = ui.tone == PanelTone.Ok && ui.title == "সাবাশ! সঠিক উত্তর!"
    val (glyph, boxBg, fg) = when (ui.tone) {
        PanelTone.Ok ->
            if (isWellDone) Triple(BlIcons.check, c.emeraldLip, if (c.dark) c.textMain else Color.White)
            else Triple(BlIcons.check, c.card, ink)
        // Only a celebrated Ok title gets a filled background. Every other verdict uses the card
        // colour with the tone's ink.
        PanelTone.No -> Triple(BlIcons.x, c.card, ink)
        PanelTone.Info -> Triple(BlIcons.bookOpen, c.card, ink)
    }
    // The celebration is keyed on the card's content.
    val count = celebrationTrigger(key = "fb|${cardJson.length}|${cardJson.hashCode()}", celebrate = ui.celebrate)
    // The mark is cleared from accessibility because the enclosing verdict Row already announces
    // ui.spoken for it.
    Box(Modifier.size(MARK_BOX).clearAndSetSemantics {}, contentAlignment = Alignment.Center) {
        // Drawn before the circle so the confetti sits beneath the mark. A zero count draws
        // nothing.
        if (count > 0) Confetti(count, Modifier.size(MARK_BOX), origin = ConfettiOrigin.Radial)
        Box(
            Modifier.size(32.dp).clip(CircleShape).background(boxBg).testTag(if (ui.right) "session-feedback-check" else "session-feedback-mark"),
            contentAlignment = Alignment.Center,
        ) { Icon(glyph, null, Modifier.size(20.dp), tint = fg) }
    }
}

/** The worked example's content area. */
@Composable
internal fun WorkedContent() {
    Native {}
}

/** The worked page's single CTA, fixed at the page foot. */
@Composable
internal fun WorkedFoot(view: SessionView.Worked, onCommand: (SessionCommand) -> Unit, navPadding: Boolean) {
    // This shares the "sticky-actions" tag with the feedback panel, so the fixed action area is
    // found by one tag on either page.
    SessionParts.Foot(modifier = Modifier.testTag("sticky-actions"), insetNavBars = navPadding) {
        // The intermediate steps use the secondary style. Only the final CTA is primary.
        if (!view.lastStep) {
            // Before the last step: advance to the next worked step.
            SessionParts.Cta(view.cta, { onCommand(SessionCommand.Input(SessionInput.NextWorkedStep)) }, quiet = true, icon = LearnIcons.arrowRight, testTag = "session-worked-next")
        } else {
            // The last step moves on to the student's own try.
            SessionParts.Cta(view.cta, { onCommand(SessionCommand.Input(SessionInput.Next)) }, icon = BlIcons.pencil, testTag = "session-worked-done")
        }
    }
}
