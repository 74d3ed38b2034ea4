package com.ixdevia.student.spike.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.learn.engine.InputUi
import com.ixdevia.student.spike.learn.engine.SessionInput
import com.ixdevia.student.spike.learn.engine.SessionView
import com.ixdevia.student.spike.ui.ConfidenceChoice
import com.ixdevia.student.spike.ui.card.LearnIcons
import com.ixdevia.student.spike.ui.clean.SessionParts
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * [QuestionContent] — the question's body: the book hint panel
 * ([BookHintPanel]) when hints exist, then the help row ([QuestionLinks]).
 */
@Composable
internal fun QuestionContent(
    model: SessionScreenModel,
    view: SessionView.Question,
    onCommand: (SessionCommand) -> Unit,
) {
    Native {
        // The panel depends on hints alone. Book links without hints show nothing here.
        if (model.hints.isNotEmpty()) {
            BookHintPanel(model.hints, model.bookLinks, onCommand)
        }
        QuestionLinks(
            plan = helpPlan(view),
            aiOnline = model.aiOnline,
            onCommand = onCommand,
            // maps each help kind to its session command
            command = remember {
                { kind ->
                    when (kind) {
                        // Hint, Reveal and Skip travel as session inputs. Ask is a separate
                        // command, not an input.
                        HelpKind.Hint -> SessionCommand.Input(SessionInput.Hint)
                        HelpKind.Reveal -> SessionCommand.Input(SessionInput.Reveal)
                        HelpKind.Skip -> SessionCommand.Input(SessionInput.Skip)
                        HelpKind.Ask -> SessionCommand.Ask
                    }
                }
            },
        )
    }
}

/**
 * The help row: [HelpPlan.items] rendered as quiet text links
 * ([SessionParts.QuietLink]) in a wrapping row, in the plan's order.
 * The Ask entry is left out while AI is offline, and a plain text line
 * ([AiOfflineLine]) says so instead.
 */
@Composable
internal fun QuestionLinks(
    plan: HelpPlan,
    aiOnline: Boolean,
    onCommand: (SessionCommand) -> Unit,
    command: (HelpKind) -> SessionCommand,
) {
    // Only Ask is dropped, and only while offline. The other kinds keep the plan's order.
    val entries = plan.items.filterNot { it.kind == HelpKind.Ask && !aiOnline }
    // When filtering leaves no entries, the row is left out entirely rather than drawn empty.
    if (entries.isNotEmpty()) {
        FlowRow(
            modifier = Modifier.fillMaxWidth().testTag("session-links"),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The accessible description joins label and sub with a space. A null sub leaves just
            // the label.
            entries.forEach { item ->
                SessionParts.QuietLink(
                    text = item.label,
                    onClick = { onCommand(command(item.kind)) },
                    icon = item.kind.linkIcon(),
                    testTag = item.tag,
                    contentDescription = listOfNotNull(item.label, item.sub).joinToString(" "),
                )
            }
        }
    }
    // AI offline is TEXT, not a control: the learner is told plainly
    // instead of finding a button that does nothing.
    if (!aiOnline && plan.items.any { it.kind == HelpKind.Ask }) {
        // This line appears only when the plan offers Ask, so an offline plan without Ask shows
        // neither the link nor the line.
        AiOfflineLine()
    }
}

/**
 * A plain text line shown in place of the Ask link while AI is offline.
 */
@Composable
internal fun AiOfflineLine(modifier: Modifier = Modifier) {
    Text(
        text = "AI \u098f\u0996\u09a8 \u09ac\u09a8\u09cd\u09a7 \u00b7 \u09aa\u09b0\u09c7 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u0995\u09b0\u09be \u09af\u09be\u09ac\u09c7",
        modifier = modifier.testTag("session-ask-offline"),
        color = Bl.colors.textSub,
        style = Bl.type.small,
    )
}

/** The icon for each help link. */
private fun HelpKind.linkIcon(): ImageVector = when (this) {
    HelpKind.Hint -> BlIcons.lightbulb
    HelpKind.Reveal -> LearnIcons.bookCheck
    HelpKind.Skip -> BlIcons.flag
    HelpKind.Ask -> LearnIcons.messageQuestion
}

/**
 * The question's sticky footer: a confidence choice (sure or guess),
 * with an optional hint line above it, and then the check CTA. The CTA
 * stays locked until both an answer and a confidence choice exist.
 */
@Composable
internal fun QuestionFoot(
    view: SessionView.Question,
    onCommand: (SessionCommand) -> Unit,
    reduceMotion: Boolean,
) {
    // Only a Choice input with a selection counts as answered. Any other input kind leaves
    // hasAnswer false, so the check CTA stays locked for it.
    val hasAnswer = (view.input as? InputUi.Choice)?.selected != null
    // the choice is saved by name, survives recreation for the same
    // draft and resets with any other draft; an unknown name reads as none
    var pledgeName by rememberSaveable(draftKey(view)) { mutableStateOf<String?>(null) }
    // Reading the saved name through runCatching means a name that matches no ConfidenceChoice
    // entry restores as no choice instead of throwing, and the learner picks again.
    val pledge = pledgeName?.let { runCatching { ConfidenceChoice.valueOf(it) }.getOrNull() }
    SessionParts.Foot(modifier = Modifier.testTag("sticky-actions")) {
        // the hint line, when checkHint has one, above the choice
        checkHint(hasAnswer, pledge)?.let { hint ->
            Text(
                text = hint,
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { liveRegion = LiveRegionMode.Polite }
                    .testTag("confidence-hint"),
                color = Bl.colors.textSub,
                style = Bl.type.small,
                textAlign = TextAlign.Center,
            )
        }
        // The ChoicePair lists are parallel by index: 0 is Sure and 1 is Guess in labels,
        // testTags, selectedDescriptions, the selected mapping and onSelect. Any index other than
        // 0 is stored as Guess, so the two orders must change together.
        SessionParts.ChoicePair(
            labels = listOf("\u09a8\u09bf\u09b6\u09cd\u099a\u09bf\u09a4", "\u0986\u09a8\u09cd\u09a6\u09be\u099c"),
            selected = when (pledge) {
                ConfidenceChoice.Sure -> 0
                ConfidenceChoice.Guess -> 1
                null -> null
            },
            onSelect = { pledgeName = (if (it == 0) ConfidenceChoice.Sure else ConfidenceChoice.Guess).name },
            tags = listOf("confidence-sure", "confidence-guess"),
            groupLabel = "\u0995\u09a4\u099f\u09be \u09a8\u09bf\u09b6\u09cd\u099a\u09bf\u09a4",
            modifier = Modifier.testTag("confidence-submit"),
            subtitles = listOf(
                "\u09a8\u09bf\u09b6\u09cd\u099a\u09bf\u09a4: \u09ac\u0987 \u09a8\u09be \u09a6\u09c7\u0996\u09c7 \u0986\u09ac\u09be\u09b0 \u09aa\u09be\u09b0\u09ac",
                "\u0986\u09a8\u09cd\u09a6\u09be\u099c: \u09aa\u09c1\u09b0\u09cb \u09a8\u09bf\u09b6\u09cd\u099a\u09bf\u09a4 \u09a8\u09be",
            ),
        )
        // Submit carries the chosen confidence. With no choice the click sends nothing.
        SessionParts.Cta(
            text = "\u09af\u09be\u099a\u09be\u0987 \u0995\u09b0\u09cb",
            testTag = "session-check",
            // enabled only when an answer AND a confidence choice exist
            strong = canCheck(hasAnswer, pledge),
            onClick = { pledge?.let { onCommand(SessionCommand.Submit(it)) } },
        )
    }
}
