/*
 * Renders the self-check step of a study session in Compose as three pieces: a lead-in
 * instruction, the body card and a sticky footer. Each piece rebuilds the same plan from the
 * SessionView.SelfCheck with remember(view), so all three agree on the stage and on which parts
 * are visible. The body shows reveal status, notes, the marking guide, book hints and help links.
 * The footer moves through a confidence choice, then self-marks, then a next-question action.
 * Every user action becomes a SessionCommand passed to onCommand, and nothing here writes to the
 * model or view; the only local state is the saved confidence choice and the scroll requester.
 */
package com.ixdevia.student.spike.session

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.learn.engine.Confidence
import com.ixdevia.student.spike.learn.engine.SelfCheckStage
import com.ixdevia.student.spike.learn.engine.SelfMark
import com.ixdevia.student.spike.learn.engine.SessionInput
import com.ixdevia.student.spike.learn.engine.SessionView
import com.ixdevia.student.spike.ui.TactileButtonImpl
import com.ixdevia.student.spike.ui.TactileVariant
import com.ixdevia.student.spike.ui.clean.SessionParts
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.delay

/**
 * Self-check lead-in: the writing instruction, when the plan has one.
 */
@Composable
fun SelfCheckLead(view: SessionView.SelfCheck) {
    // The plan is rebuilt only when a view that is not equal to the last one arrives; the same
    // view reuses the cached plan.
    val plan = remember(view) { selfCheckPlan(view) }
    plan.instruction?.let {
        Native(Modifier.padding(bottom = 6.dp)) { InstructionLine(it) }
    }
}

/**
 * Body of the self-check card. It reads hints, book links and AI availability from the model, and
 * stage, confidence, guide, level and ask permission from the view. Commands leave only through
 * the help links and the book-hint actions.
 */
@Composable
fun SelfCheckContent(
    model: SessionScreenModel,
    view: SessionView.SelfCheck,
    onCommand: (SessionCommand) -> Unit,
) {
    val plan = remember(view) { selfCheckPlan(view) }

    // Once the answer is revealed, scroll the end of the card into view.
    val requester = remember { BringIntoViewRequester() }
    // Keyed on stage and bossPart, so the effect restarts when either changes, and a boss question
    // moving to another part while Revealed scrolls again. If the stage changes before the delay
    // ends, the running coroutine is cancelled and no scroll happens.
    LaunchedEffect(view.stage, view.bossPart) {
        if (view.stage == SelfCheckStage.Revealed) {
            // Let the content settle before scrolling.
            delay(REVEAL_SETTLE_MS)
            // Any exception thrown by bringIntoView is caught and dropped, so a failed scroll ends
            // the effect quietly instead of propagating.
            runCatching { requester.bringIntoView() }
        }
    }
    // This one-dp full-width box carries the requester, so bringIntoView scrolls the enclosing
    // scrollable parent until this box's position is visible.
    Box(Modifier.fillMaxWidth().height(1.dp).bringIntoViewRequester(requester))

    Native {
        // RevealedLine is a polite live region, so screen readers announce the reveal when the
        // stage becomes Revealed.
        if (plan.stage == SelfCheckStage.Revealed) RevealedLine()
        // The wait-for-all-parts note appears only on boss questions and only during the Attempt
        // stage, never after the reveal.
        if (plan.boss && plan.stage == SelfCheckStage.Attempt) {
            NoteLine(
                text = "সব অংশ লেখা হলে বইয়ের উত্তর একসাথে দেখাবে",
                icon = BlIcons.clock,
                tag = "self-boss-later",
            )
        }
        // The icon follows the view's confidence: SURE gets a check, and any other value,
        // including null, gets the help circle.
        plan.saidBefore?.let {
            NoteLine(
                text = it,
                icon = if (view.confidence == Confidence.SURE) BlIcons.check else BlIcons.helpCircle,
                tag = "self-said",
            )
        }
        // Skipped and not-skipped are exclusive, so exactly one of the skipped note or the marking
        // guide is shown.
        if (plan.skipped) SkippedNote()
        if (!plan.skipped) MarkingGuide(view.guide, view.levelName)
        // Book-source hints under the guide → open the book via the shared command.
        if (model.hints.isNotEmpty()) BookHintPanel(model.hints, model.bookLinks, onCommand)

        // Help links are gated by the same showConfidence flag that makes the footer ask for
        // confidence, so they appear only before the answer is revealed.
        if (plan.showConfidence) {
            val helpPlan = selfHelpPlan(plan, view.askAllowed)
            QuestionLinks(helpPlan, model.aiOnline, onCommand) {
                when (it) {
                    // Hint and Reveal both send SessionInput.Hint, so this screen sends the same
                    // input for either kind.
                    HelpKind.Hint, HelpKind.Reveal -> SessionCommand.Input(SessionInput.Hint)
                    HelpKind.Skip -> SessionCommand.Input(SessionInput.SelfSkip)
                    HelpKind.Ask -> SessionCommand.Ask
                }
            }
        }
    }
}

/** Sticky footer: confidence choice, self-marks or the next-question action. */
@Composable
fun SelfCheckFoot(view: SessionView.SelfCheck, onCommand: (SessionCommand) -> Unit, sticky: Boolean) {
    val plan = remember(view) { selfCheckPlan(view) }
    // With large fonts, the footer uses the short mark labels and the short group title to keep
    // the buttons narrow.
    val isLarge = largeFont()
    // Because the saved choice is keyed by this draft key, a new key starts again with no choice
    // selected.
    val confidenceKey = draftKey(view)
    // The chosen confidence is saved by name, keyed by the draft.
    var choice by rememberSaveable(confidenceKey) { mutableStateOf<String?>(null) }
    // A saved name that no longer matches a Confidence constant yields null instead of throwing,
    // which leaves the reveal disabled.
    val chosenConfidence = choice?.let { runCatching { Confidence.valueOf(it) }.getOrNull() }

    SessionParts.Foot(Modifier.testTag("sticky-actions"), sticky) {
        if (plan.showConfidence) {
            // Confidence is asked before the answer is revealed; the reveal is enabled once one is chosen.
            Column(
                Modifier.fillMaxWidth().testTag("self-confidence"),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "উত্তর দেখার আগে বলো — কতটা নিশ্চিত?",
                    Modifier.fillMaxWidth().testTag("self-ask-confidence"),
                    color = Bl.colors.textSub,
                    textAlign = TextAlign.Center,
                    style = Bl.type.small,
                )
                val confidenceOptions = listOf("নিশ্চিত পারব", "আন্দাজ")
                // Maps the choice to its index in confidenceOptions; null leaves neither option
                // highlighted.
                val confidenceSelected = when (chosenConfidence) {
                    Confidence.SURE -> 0
                    Confidence.GUESS -> 1
                    else -> null
                }
                // Index 0 stores SURE, and any other index stores GUESS.
                SessionParts.ChoicePair(
                    labels = confidenceOptions,
                    selected = confidenceSelected,
                    onSelect = { i ->
                        choice = if (i == 0) Confidence.SURE.name else Confidence.GUESS.name
                    },
                    tags = listOf("self-sure", "self-guess"),
                    groupLabel = "উত্তর দেখার আগে বলো — কতটা নিশ্চিত?",
                    subtitles = listOf("নিশ্চিত পারব", "আন্দাজে লিখেছি"),
                )
                SessionParts.Cta(
                    plan.confidenceAction,
                    {
                        // Tapping the button before a choice is made sends nothing. With a choice,
                        // it sends SelfConfidence and leaves the reveal to the handler.
                        chosenConfidence?.let { confidence ->
                            onCommand(SessionCommand.Input(SessionInput.SelfConfidence(confidence)))
                        }
                    },
                    strong = chosenConfidence != null,
                    testTag = "self-reveal",
                )
            }
        } else if (plan.showMarks) {
            SelfMarkGroup(
                title = if (isLarge) plan.markGroupShort else plan.markGroup,
                useShort = isLarge,
            ) { mark -> onCommand(SessionCommand.Input(SessionInput.SelfMarked(mark))) }
        } else if (plan.showNext) {
            SessionParts.Cta("পরের প্রশ্ন", { onCommand(SessionCommand.Input(SessionInput.Next)) }, testTag = "self-next")
        }
    }
}

/** Lays the buttons out in a row or stacked, depending on how wide the longest word measures. */
@Composable
private fun MeasuredRow(words: List<String>, buttons: List<@Composable (Modifier, Boolean) -> Unit>) {
    val textMeasurer = rememberTextMeasurer()
    val buttonStyle = Bl.type.button
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val gap = 8.dp
        // Measures every label in the button style and keeps the widest width in pixels. maxOf
        // throws on an empty list, so words must not be empty.
        val measuredWidth = words.maxOf { textMeasurer.measure(text = it, style = buttonStyle).size.width }
        // Each button's share is (maxWidth − gap × (n − 1)) / n. For example, 360dp with three
        // buttons gives (360 − 16) / 3 ≈ 114.7dp, which is converted to pixels along with fixed
        // icon and chrome widths.
        val layout = pairLayout(
            halfPx = with(density) { ((maxWidth - gap * (buttons.size - 1)) / buttons.size).toPx() },
            wordPx = measuredWidth.toFloat(),
            iconPx = with(density) { 28.dp.toPx() },
            chromePx = with(density) { 35.dp.toPx() },
        )
        // Stacked buttons fill the width and always get true, so each shows its icon. In a row,
        // each gets weight 1f, and the flag is true only for PairLayout.Row; any other non-stacked
        // layout hides the icons.
        if (layout == PairLayout.Stacked) {
            Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                buttons.forEach { it(Modifier.fillMaxWidth(), true) }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                buttons.forEach { button -> button(Modifier.weight(1f), layout == PairLayout.Row) }
            }
        }
    }
}

/**
 * Broad self-marking, announced as one selectable group for assistive tech.
 */
@Composable
private fun SelfMarkGroup(title: String, useShort: Boolean, onMark: (SelfMark) -> Unit) {
    val colors = Bl.colors
    // Order sets on-screen order: FULL, PARTIAL, NONE. Each entry holds its mark, full label,
    // short label, icon, accent ink and test tag, in that position order.
    val choices = listOf(
        MarkChoice(
            SelfMark.FULL,
            "পুরো মিলেছে",
            "পুরো",
            BlIcons.check,
            colors.emeraldInk,
            "self-mark-full",
        ),
        MarkChoice(
            SelfMark.PARTIAL,
            "কিছুটা মিলেছে",
            "কিছুটা",
            BlIcons.plusMinus,
            colors.amberInk,
            "self-mark-partial",
        ),
        MarkChoice(
            SelfMark.NONE,
            "মেলেনি",
            "মেলেনি",
            BlIcons.x,
            colors.roseInk,
            "self-mark-none",
        ),
    )
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Marked as a heading so screen readers can jump to the question. Under large fonts it is
        // clipped to one line.
        Text(
            title,
            Modifier
                .fillMaxWidth()
                .semantics { heading() }
                .testTag("self-mark-title"),
            color = colors.textMain,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = if (useShort) 1 else Int.MAX_VALUE,
            style = Bl.type.label,
        )
        // selectableGroup plus a group description lets assistive tech announce the three buttons
        // as one set of choices.
        Box(
            Modifier
                .fillMaxWidth()
                .selectableGroup()
                .semantics { contentDescription = "তোমার উত্তর বইয়ের সাথে কতটা মিলেছে" }
                .testTag("self-mark-group"),
            contentAlignment = Alignment.TopStart,
        ) {
            // The measured words must be the same labels the buttons show, or the row-versus-stack
            // decision would be based on the wrong text.
            val rowWords = choices.map { if (useShort) it.short else it.text }
            val buttons = choices.map { c ->
                val word = if (useShort) c.short else c.text
                // The Boolean the layout passes in only decides whether the icon is drawn. Tapping
                // always reports this choice's mark, and the spoken description stays the full
                // label even when the short word is shown.
                @Composable { mod: Modifier, selected: Boolean ->
                    TactileButtonImpl(
                        word,
                        { onMark(c.mark) },
                        mod,
                        TactileVariant.Option,
                        true,
                        if (selected) c.icon else null,
                        null,
                        c.tag,
                        iconInk = c.accent,
                        contentDescription = c.text,
                    )
                }
            }
            MeasuredRow(rowWords, buttons)
        }
    }
}

@Composable
private fun InstructionLine(text: String) {
    val colors = Bl.colors
    // Merged semantics together with the icon's null description make the row read as its text
    // alone.
    Row(
        Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {}
            .testTag("self-write"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(BlIcons.pencil, null, Modifier.size(16.dp), colors.emeraldInk)
        Spacer(Modifier.width(8.dp))
        Text(text, color = colors.emeraldInk, fontWeight = FontWeight.SemiBold, style = Bl.type.small)
    }
}

@Composable
private fun RevealedLine() {
    val colors = Bl.colors
    // Announced politely once it appears, with the icon silent and the text read as one node.
    Row(
        Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite }
            .testTag("self-revealed"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(BlIcons.eye, null, Modifier.size(16.dp), colors.skyInk)
        Spacer(Modifier.width(8.dp))
        Text("বইয়ের উত্তর দেখানো হচ্ছে", color = colors.skyInk, fontWeight = FontWeight.SemiBold, style = Bl.type.small)
    }
}

@Composable
private fun NoteLine(text: String, icon: ImageVector, tag: String) {
    val colors = Bl.colors
    Row(
        Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {}
            .testTag(tag),
        verticalAlignment = Alignment.Top,
    ) {
        // The four-dp top padding lowers the icon in this top-aligned row so it sits beside the
        // first text line rather than above it.
        Icon(icon, null, Modifier.padding(top = 4.dp).size(16.dp), colors.textSub)
        Spacer(Modifier.width(8.dp))
        Text(text, color = colors.textMain, style = Bl.type.small)
    }
}

@Composable
private fun SkippedNote() {
    val colors = Bl.colors
    // One ruled note, announced once as a polite live region.
    SessionParts.RuledNote(
        Modifier
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite }
            .testTag("self-skipped-note"),
        color = colors.sky,
    ) {
        // Shown instead of the marking guide when the question was skipped.
        Text(
            "এখন নির্ভুল উত্তর লেখার দরকার নেই। বইয়ে উত্তরটা দেখানো হচ্ছে।",
            color = colors.skyInk,
            fontWeight = FontWeight.SemiBold,
            style = Bl.type.small,
        )
    }
}

@Composable
private fun MarkingGuide(guide: String, levelName: String?) {
    val colors = Bl.colors
    Column(
        Modifier
            .fillMaxWidth()
            .background(colors.innerBox, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .semantics(mergeDescendants = true) {}
            .testTag("self-guide"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The title takes the remaining width through weight(1f), pushing the optional level tag
        // to the row's end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(BlIcons.clipboardCheck, null, Modifier.size(16.dp), colors.skyInk)
            Spacer(Modifier.width(8.dp))
            Text(
                "কীভাবে মেলাবে",
                Modifier.weight(1f),
                color = colors.textMain,
                fontWeight = FontWeight.Bold,
                style = Bl.type.small,
            )
            // The level tag is drawn only when the view supplies a level name.
            if (levelName != null) {
                SessionParts.Tag(
                    text = levelName,
                    modifier = Modifier.testTag("self-level"),
                    fill = colors.skySoft,
                    textColor = colors.skyInk,
                )
            }
        }
        Text(guide, color = colors.textMain, style = Bl.type.body)
    }
}

/**
 * Book-source hints. With book links available, each hint that carries a line reference
 * gets an action that opens that line in the book through [SessionCommand.OpenLine].
 */
@Composable
fun BookHintPanel(hints: List<BookHintUi>, links: Boolean, onCommand: (SessionCommand) -> Unit) {
    val colors = Bl.colors
    Column(Modifier.fillMaxWidth().testTag("session-book-hints"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each hint gets its own note, tagged with its step, so those tags are unique only when
        // the steps differ.
        hints.forEach { hint ->
            SessionParts.RuledNote(
                Modifier.testTag("session-book-hint-${hint.step}"),
            ) {
                Row(Modifier.semantics(mergeDescendants = true) {}, verticalAlignment = Alignment.Top) {
                    Icon(BlIcons.lightbulb, null, Modifier.padding(top = 4.dp).size(16.dp), colors.amberInk)
                    Spacer(Modifier.width(8.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // The step heading comes from SessionCopy, and the optional place line
                        // appears only when the hint carries one.
                        Text(
                            SessionCopy.hintStep(hint.step),
                            color = colors.amberInk,
                            fontWeight = FontWeight.Bold,
                            style = Bl.type.small,
                        )
                        Text(hint.text, color = colors.textMain, style = Bl.type.body)
                        hint.place?.let { Text(it, color = colors.textSub, style = Bl.type.small) }
                    }
                }
                // Copied into a local so the null check below smart-casts it for use inside the
                // onClick lambda.
                val lineRef = hint.lineRef
                // The open action needs both book links to be available and the hint to carry a
                // line reference. Otherwise, the hint is shown as text only.
                if (links && lineRef != null) {
                    // Every hint's link shares this test tag, so tests tell them apart through the
                    // enclosing per-step note tag.
                    SessionParts.QuietLink(
                        text = "বইয়ে দেখো",
                        onClick = { onCommand(SessionCommand.OpenLine(lineRef, hint.bookId)) },
                        icon = BlIcons.bookOpen,
                        testTag = "session-book-hint-open",
                    )
                }
            }
        }
    }
}

/**
 * A note introducing a worked example from the book.
 */
@Composable
fun ExampleNote() {
    val colors = Bl.colors
    // Merged semantics make the title and instruction read as one announcement.
    SessionParts.RuledNote(Modifier.semantics(mergeDescendants = true) {}.testTag("session-example-note"), colors.sky) {
        Text("বইয়ের সমাধান করা উদাহরণ", color = colors.skyInk, fontWeight = FontWeight.Bold, style = Bl.type.small)
        Text(
            "প্রতিটা লাইন মন দিয়ে দেখো — তারপর একই রকম আরেকটা তুমি করবে।",
            color = colors.textMain,
            style = Bl.type.body,
        )
    }
}

/** Delay before the revealed answer is brought into view. */
private const val REVEAL_SETTLE_MS = 320L
