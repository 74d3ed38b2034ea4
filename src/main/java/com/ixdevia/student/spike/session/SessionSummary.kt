/*
 * Renders the end-of-session summary and the boss-result screen, each as scrolling content plus a
 * sticky foot of buttons. The content composables read a SessionScreenModel and a SessionView,
 * build a hero and a list of rows from them, and send taps out as SessionCommand values through
 * onCommand. Each foot's actions are first built as an ordered ActionSpec list by summaryActions
 * or bossActions, so their order and primary-or-quiet choice are computed outside composition.
 * SummaryFoot and BossResultFoot then render those lists in order. In the boss result, which part
 * is open is screen-local state that survives recreation.
 */
package com.ixdevia.student.spike.session

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.learn.engine.BossPartUi
import com.ixdevia.student.spike.learn.engine.EngineCopy
import com.ixdevia.student.spike.learn.engine.SessionInput
import com.ixdevia.student.spike.learn.engine.SessionView
import com.ixdevia.student.spike.ui.bnDigits
import com.ixdevia.student.spike.ui.clean.MapIcons
import com.ixdevia.student.spike.ui.clean.SessionParts
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.motion.Confetti
import com.ixdevia.student.spike.ui.motion.ConfettiOrigin
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors

// Summary and boss-result screens of a session, with their sticky action feet.

private const val SHOWN_ROWS = 6

/** The clean burst's stage box. */
private val BURST_BOX = 112.dp

/** The trophy glyph's frame. */
private val TROPHY = 36.dp

/**
 * Shows the scored hero only when both a score and a headline exist; otherwise it shows a quiet
 * hero with the summary note. Up to SHOWN_ROWS rows follow, and the row list is skipped entirely
 * when there are no rows.
 */
@Composable
fun SummaryContent(model: SessionScreenModel, view: SessionView.Summary) {
    val c = Bl.colors
    val score = summaryScoreOf(view)
    val heroLine = summaryHeadline(view)
    val rows = summaryRowsOf(view, model.titles)
    // perfect is true only when every scored item was right, for example 5 of 5; a null score is
    // never perfect.
    val perfect = score != null && score.right == score.total
    // The key string folds in the request JSON's hash and the view's answered, right and xp
    // values, so a different session or result yields a different key; the Int that
    // celebrationTrigger returns is handed to Confetti.
    val trigger =
        celebrationTrigger(
            "summary|${model.request?.toJson().hashCode()}|${view.answered}|${view.right}|${view.xp}",
            perfect,
        )
    Native(Modifier.padding(top = 20.dp)) {
        if (score != null && heroLine != null) {
            SessionParts.Hero(modifier = Modifier.testTag("session-summary")) {
                summaryHero(heroLine, score, view, trigger, c)
            }
        } else {
            // Without a score, a quiet hero carries the summary note.
            QuietHero(summaryNoteOf(view))
        }
        if (rows.isNotEmpty()) {
            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth().testTag("session-summary-rows")) {
                val shown = rows.take(SHOWN_ROWS)
                shown.forEachIndexed { i, row ->
                    val (icon, disc, mark) = rowLook(c, row.kind)
                    // Every shown row except the last gets a divider. The last row gets one only
                    // when rows were cut off: with 9 rows, all 6 shown rows have dividers and the
                    // meta line below reports the 3 hidden ones.
                    SessionParts.ListRow(
                        title = row.title,
                        subtitle = row.line,
                        leading = { summaryRowIcon(icon, disc, mark) },
                        divider = i < shown.lastIndex || rows.size > SHOWN_ROWS,
                        testTag = "session-summary-row",
                    )
                }
                if (rows.size > SHOWN_ROWS) SessionParts.Meta(SessionCopy.moreRows(rows.size - SHOWN_ROWS), modifier = Modifier.padding(start = 4.dp, top = 8.dp))
            }
        }
    }
}

/**
 * The scored summary's hero: the trophy in its burst box (confetti when [trigger] fires), the
 * headline, the score chip and the XP earned.
 */
@Composable
private fun ColumnScope.summaryHero(line: String, score: SummaryScore, view: SessionView.Summary, trigger: Int, c: BlColors) {
    // Confetti is composed before the trophy, so the trophy draws on top of the burst, and both
    // are centred in the same box.
    Box(Modifier.size(BURST_BOX).align(Alignment.CenterHorizontally), contentAlignment = Alignment.Center) {
        Confetti(trigger, Modifier.size(BURST_BOX), origin = ConfettiOrigin.Radial)
        SessionParts.Dot(MapIcons.trophy, fill = c.amberSoft, tint = c.amberInk, size = TROPHY)
    }
    SessionParts.HeroTitle(keepEmojiWithWord(line), Modifier.testTag("session-summary-headline"), centered = true)
    // Clearing the children's semantics makes a screen reader speak one phrase for the score
    // instead of reading the two Text pieces separately.
    Row(
        Modifier.align(Alignment.CenterHorizontally).testTag("session-summary-score")
            .clearAndSetSemantics { contentDescription = SessionCopy.scoreSpoken(score.right, score.total) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the right count passes through bnDigits here; the total's text comes whole from
        // SessionCopy.scoreOf.
        Text(bnDigits(score.right.toString()), color = c.textMain, style = Bl.type.title, fontWeight = FontWeight.Bold)
        Text(SessionCopy.scoreOf(score.total), color = c.textSub, style = Bl.type.label)
    }
    // The XP pill is left out when XP is zero or negative.
    if (view.xp > 0) {
        SessionParts.XpPill(EngineCopy.xp(view.xp), Modifier.align(Alignment.CenterHorizontally).testTag("session-summary-xp"))
    }
    view.progressLine?.let { SessionParts.Meta(it, Modifier.testTag("session-summary-progress"), centered = true) }
}

/** A summary row's round glyph: [icon] in [mark] on a [disc]. */
@Composable
private fun summaryRowIcon(icon: ImageVector, disc: Color, mark: Color) {
    SessionParts.Dot(icon, fill = disc, tint = mark)
}

private fun rowLook(c: com.ixdevia.student.spike.ui.theme.BlColors, kind: SummaryRowKind) =
    when (kind) {
        // The Can row's mark switches to textMain on a dark theme and is white otherwise, against
        // the same emeraldLip disc.
        SummaryRowKind.Can -> Triple(BlIcons.target, c.emeraldLip, if (c.dark) c.textMain else Color.White)
        SummaryRowKind.Known -> Triple(BlIcons.check, c.emeraldSoft, c.emeraldInk)
        SummaryRowKind.Tomorrow -> Triple(BlIcons.refreshCw, c.innerBox, c.textSub)
    }

/**
 * The ordered recipe, as data, for the summary's actions; the foot renders it.
 */
fun summaryActions(model: SessionScreenModel, view: SessionView.Summary): List<ActionSpec> {
    // Only the first action is primary; the rest render quiet.
    val late = model.lateWindow || view.lateNight || view.sleepSuggested
    return summaryActionsOf(model.request, late, model.nextTopic, model.board).mapIndexed { i, action ->
        val quiet = i > 0
        when (action) {
            // Several actions share the tag session-summary-done and SessionCommand.Done and
            // differ only in label and icon, so every finishing variant is found under one tag.
            SummaryAction.NextTopic -> ActionSpec("পরের টপিক পড়ো", "session-summary-next-topic", BlIcons.bookOpen, quiet, SessionCommand.NextTopic)
            SummaryAction.Board -> ActionSpec("টপিক বোর্ড দেখো", "session-summary-board", null, quiet, SessionCommand.OpenBoard)
            SummaryAction.BackToBook -> ActionSpec("বইয়ে ফিরে যাও", "session-summary-done", BlIcons.bookOpen, quiet, SessionCommand.Done)
            SummaryAction.BackToBoard -> ActionSpec("বোর্ডে ফিরে যাও", "session-summary-done", null, quiet, SessionCommand.Done)
            SummaryAction.Done -> ActionSpec("শেষ করো", "session-summary-done", BlIcons.check, quiet, SessionCommand.Done)
            SummaryAction.DoneNight -> ActionSpec("আজকে এটুকুই · শুভ রাত্রি", "session-summary-done", BlIcons.Moon, quiet, SessionCommand.Done)
        }
    }
}

@Composable
fun SummaryFoot(model: SessionScreenModel, view: SessionView.Summary, onCommand: (SessionCommand) -> Unit, showMore: Boolean) {
    SessionParts.Foot(modifier = Modifier.testTag("sticky-actions"), showMore) {
        // Buttons render in list order, so the primary spec at index 0 is always the first button.
        summaryActions(model, view).forEach { spec -> SessionParts.Cta(spec.label, { onCommand(spec.command) }, quiet = spec.quiet, icon = spec.icon, testTag = spec.tag) }
    }
}

/**
 * The boss result: a hero, one row per part, and the open part's card below.
 */
@Composable
fun BossResultContent(model: SessionScreenModel, view: SessionView.BossResult, onCommand: (SessionCommand) -> Unit) {
    val c = Bl.colors
    // One part is open at a time; the learner switches it by tapping a row.
    // Keyed on the result's shape so a new boss starts from its default part.
    var openPart by rememberSaveable(view.parts.size, view.passed, view.allCorrect) { mutableIntStateOf(defaultBossPart(view.parts)) }
    Native(Modifier.padding(top = 20.dp)) {
        SessionParts.Hero(modifier = Modifier.testTag("session-boss-result")) {
            bossResultHero(view, c)
        }
        Column(horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth()) {
            view.parts.forEachIndexed { i, part ->
                val title = model.titles[part.patternId]
                val open = openPart == i
                val divider = i < view.parts.lastIndex
                // Tapping a row always sets openPart to that row's index, so tapping the row that
                // is already open does not close it.
                PartRow(
                    i = i,
                    part = part,
                    title = title,
                    open = open,
                    divider = divider,
                    // A cell link only when book links are on and the part has a pattern.
                    onOpenCell = if (model.bookLinks && part.patternId.isNotEmpty()) {
                        { onCommand(SessionCommand.OpenCell(part.patternId)) }
                    } else null,
                ) { openPart = i }
            }
        }
    }
    // The open part's card shows under the list.
    view.parts.getOrNull(openPart)?.let { part ->
        Spacer(Modifier.size(8.dp))
        // getOrNull means that no card is composed when openPart falls outside the parts list. The
        // card sits after the Native block, below the list.
        SessionCard(part.cardJson, onCommand, modifier = Modifier.fillMaxWidth().testTag("session-boss-part-card"))
    }
}

/**
 * Maps each of the five part looks to an icon, a soft disc color and an ink mark color, which
 * PartRow uses for both the letter dot and the result chip.
 */
private fun partColors(c: BlColors, look: PartLook): Triple<ImageVector, Color, Color> =
    when (look) {
        PartLook.Correct -> Triple(BlIcons.check, c.emeraldSoft, c.emeraldInk)
        PartLook.GuessedRight -> Triple(BlIcons.helpCircle, c.amberSoft, c.amberInk)
        PartLook.FollowThrough -> Triple(BlIcons.refreshCw, c.skySoft, c.skyInk)
        PartLook.Skipped -> Triple(BlIcons.flag, c.innerBox, c.textSub)
        PartLook.NotYet -> Triple(BlIcons.x, c.roseSoft, c.roseInk)
    }

@Composable
private fun PartRow(
    i: Int,
    part: BossPartUi,
    title: String?,
    open: Boolean,
    divider: Boolean,
    onOpenCell: (() -> Unit)?,
    onToggle: () -> Unit,
) {
    val c = Bl.colors
    // explanation joins the confidence note and, for the open part, the shown-below note with a
    // middle dot. It becomes null when both are absent, so a closed part with no confidence note
    // has no subtitle.
    val look = partLook(part)
    val (icon, disc, mark) = partColors(c, look)
    // One quiet explanation line; the open part says that it is shown below.
    val explanation =
        listOfNotNull(
            partConfidence(part),
            if (open) "নিচে দেখানো হচ্ছে" else null,
        ).joinToString(" · ").ifEmpty { null }
    // The open part gets the innerBox background so it stands apart from closed rows on canvas;
    // clipping first gives that background rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (open) c.innerBox else c.canvas)
            .testTag("session-boss-part-$i"),
        horizontalAlignment = Alignment.Start,
    ) {
        // The row's own divider is dropped when a cell link follows, because CellLink draws the
        // divider beneath itself; either way only one line ends the part.
        SessionParts.ListRow(
            title = SessionCopy.partTitle(part.part.letter) + (title?.let { t -> " · $t" } ?: ""),
            subtitle = explanation,
            leading = { SessionParts.Dot(null, text = part.part.letter, tint = disc, fill = mark) },
            trailing = {
                // The chip names the part's result.
                SessionParts.Tag(look.word, modifier = Modifier.testTag("session-boss-part-$i-chip"), fill = disc, textColor = mark)
            },
            divider = divider && onOpenCell == null,
            onClick = onToggle,
        )
        // Link to the part's cell, when one is given.
        if (onOpenCell != null) CellLink(i, part.part.letter, title, divider, onOpenCell)
    }
}

/**
 * The link ("টাইপটা দেখো") under a boss part to its cell; at least 44dp tall.
 */
@Composable
private fun CellLink(
    i: Int,
    letter: String,
    title: String?,
    divider: Boolean,
    onOpen: () -> Unit,
) {
    val c = Bl.colors
    // The 50dp start padding indents the link, and the 44dp minimum height keeps its tap target.
    // clearAndSetSemantics replaces the icons' and text's semantics with a single button
    // description built from the letter and the title.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 50.dp)
            .heightIn(min = 44.dp)
            .clickable(role = Role.Button, onClick = onOpen)
            .testTag("session-boss-cell-$i")
            .clearAndSetSemantics {
                contentDescription = SessionCopy.openCellDescription(letter, title)
                role = Role.Button
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both icons pass a null description, since the row's semantics already carry the spoken
        // text.
        Icon(BlIcons.target, null, Modifier.size(16.dp), c.emeraldInk)
        Spacer(Modifier.width(4.dp))
        Text("টাইপটা দেখো", style = Bl.type.small, color = c.emeraldInk, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Start)
        Icon(BlIcons.chevronRight, null, Modifier.size(16.dp), c.emeraldInk)
    }
    // With no content, heightIn(min = 1.dp) makes this Box a 1dp line across the full width,
    // indented 4dp.
    if (divider) Box(Modifier.fillMaxWidth().padding(start = 4.dp).heightIn(min = 1.dp).background(c.cardBorder))
}

/**
 * The boss result's actions, as data, for the foot. A passed, sealable boss
 * offers only the seal.
 */
fun bossActions(model: SessionScreenModel, view: SessionView.BossResult): List<ActionSpec> {
    // next advances the session with SessionInput.Next. finish copies it and keeps its tag and
    // command, but it has a different label and renders quiet.
    val next = ActionSpec("পরেরটা", "session-boss-next", null, false, SessionCommand.Input(SessionInput.Next))
    val another = { quiet: Boolean ->
        ActionSpec("আরেকটা বস চ্যালেঞ্জ", "session-boss-another", BlIcons.refreshCw, quiet, SessionCommand.AnotherBoss)
    }
    val finish = next.copy(label = "শেষ করো", quiet = true)
    // The branch order decides the result: the in-plan follow-up and allCorrect cases are reached
    // only for a boss that was not passed. next and finish share a tag but never appear in the
    // same list.
    return when {
        view.passed && view.sealable -> listOf(ActionSpec("টপিক আয়ত্ত করতে চলো!", "session-boss-seal", BlIcons.stamp, false, SessionCommand.ToSeal))
        view.passed -> listOf(next)
        model.bossFollowUp == BossFollowUp.InPlan -> listOf(next, another(true))
        view.allCorrect -> listOf(another(false), finish)
        // A failed attempt offers fixing the weak types first.
        else -> listOf(
            ActionSpec("ঐ টাইপগুলো ঠিক করি", "session-boss-fix", BlIcons.wrench, false, SessionCommand.FixCells),
            another(true),
            finish,
        )
    }
}

@Composable
fun BossResultFoot(model: SessionScreenModel, view: SessionView.BossResult, onCommand: (SessionCommand) -> Unit, showMore: Boolean) {
    SessionParts.Foot(modifier = Modifier.testTag("sticky-actions"), showMore) {
        // Specs render in list order, so the first spec in each bossActions branch becomes the
        // first button.
        bossActions(model, view).forEach { spec -> SessionParts.Cta(spec.label, { onCommand(spec.command) }, quiet = spec.quiet, icon = spec.icon, testTag = spec.tag) }
    }
}
