/*
 * Draws the body panels of a study session from engine view objects: an intro hero for scout or
 * boss rounds, a reading prompt with its sticky foot, and a fallback note for a missing pack. The
 * panels only render what their view carries. User choices go back up as SessionCommand values
 * through the onCommand callback, and no panel changes session state itself. Test tags on each
 * block let UI tests find the intro, the rules, the read actions and the pack-missing note.
 */
package com.ixdevia.student.spike.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.learn.engine.IntroKind
import com.ixdevia.student.spike.learn.engine.SessionInput
import com.ixdevia.student.spike.learn.engine.SessionView
import com.ixdevia.student.spike.ui.clean.SessionParts
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.minutesText
import com.ixdevia.student.spike.ui.state.StateAction
import com.ixdevia.student.spike.ui.state.EmptyState
import com.ixdevia.student.spike.ui.theme.Bl

// ── Reused body panels ───────────────────────────────────────────────────────
// The panels reuse the typographic grammar of clean.SessionParts
// (eyebrow/title/meta).

@Composable
internal fun IntroContent(view: SessionView.Intro) {
    val c = Bl.colors
    val boss = view.kind == IntroKind.Boss
    // The body is split into trimmed, non-blank lines once per composition. For example, "Stay
    // calm\n\n  No hints · One try " yields ["Stay calm", "No hints · One try"], so blank lines
    // never become empty Text rows.
    val parts = view.body.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
    Native(modifier = Modifier.padding(top = 20.dp)) {
        // The tag depends only on the kind: Boss gets the boss tag, and every other IntroKind
        // falls into the scout tag and the scout layout below.
        SessionParts.Hero(modifier = Modifier.testTag(if (boss) "session-intro-boss" else "session-intro-scout")) {
            // Hero hierarchy: a small top kicker, a bold title, then the
            // mission as a reading block, with size/pages as a last small
            // helper line.
            SessionParts.Eyebrow(
                if (boss) BlIcons.crown else BlIcons.zap,
                if (boss) "বস চ্যালেঞ্জ" else "যাচাই রাউন্ড",
            )
            SessionParts.HeroTitle(view.title)
            // The mission line reads as the reading block (textMain, below the title).
            if (view.lead.isNotBlank()) {
                Text(
                    view.lead,
                    style = Bl.type.body,
                    color = c.textMain,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.testTag("session-intro-lead"),
                )
            }
            // Both branches read the same parts list differently. Boss shows the first line as
            // context and the remaining lines as rules, while other kinds show every line as a
            // muted paragraph.
            if (boss) {
                // Optional boss context sits just under the lead; the remaining
                // boss rules keep one rule per line.
                parts.firstOrNull()?.let { context ->
                    Text(
                        context,
                        style = Bl.type.body,
                        color = c.textMain,
                        modifier = Modifier.testTag("session-intro-body"),
                    )
                }
                // The rules column is emitted only when at least one line follows the context, so
                // a one-line boss body shows no empty rules block.
                if (parts.size > 1) {
                Column(
                    modifier = Modifier.testTag("session-boss-rules"),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Each remaining line is split again on " · ", so the example above gives the
                    // rules "No hints" and "One try", each drawn as its own RuleLine. The split
                    // does not trim, so the spaces around the dot must match exactly or they stay
                    // in the rule text.
                    parts.drop(1).flatMap { line ->
                        line.split(" · ")
                    }.forEach { rule ->
                        RuleLine(rule)
                    }
                }
                }
            } else {
                // Unlike the boss branch, the first line here is shown as an ordinary paragraph.
                parts.forEach { paragraph ->
                    Text(
                        paragraph,
                        style = Bl.type.body,
                        color = c.textSub,
                        modifier = Modifier.testTag("session-intro-body"),
                    )
                }
            }
            // The size meta is dropped when it is blank, mirroring the lead check above.
            if (view.size.isNotBlank()) {
                SessionParts.Meta(view.size, modifier = Modifier.testTag("session-intro-size"))
            }
        }
    }
}

/**
 * Draws one bulleted rule: a small dot, a fixed gap, then the text in a full-width row.
 */
@Composable
private fun RuleLine(text: String) {
    val c = Bl.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SessionParts.Dot(null, fill = c.textSub, size = 6.dp)
        Spacer(Modifier.width(10.dp))
        Text(
            text = text,
            style = Bl.type.small,
            color = c.textMain,
        )
    }
}

@Composable
internal fun ReadContent(view: SessionView.ReadBlock) {
    val c = Bl.colors
    Native(modifier = Modifier.padding(top = 20.dp)) {
        SessionParts.Hero(modifier = Modifier.testTag("session-read")) {
            SessionParts.Eyebrow(BlIcons.bookOpen, "আগে পড়া")
            // The title and the meta line are built by SessionCopy from the section title, the
            // page range and the minutes formatted by minutesText.
            SessionParts.HeroTitle(SessionCopy.readTitle(view.sectionTitle))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The content description is null because the clock only decorates the meta text
                // beside it.
                Icon(
                    BlIcons.clock,
                    contentDescription = null,
                    tint = c.textSub,
                    modifier = Modifier.size(16.dp),
                )
                Spacer(Modifier.width(6.dp))
                SessionParts.Meta(SessionCopy.readMeta(view.pageRange, minutesText(view.minutes)))
            }
            Text(
                text = "আগে বইয়ের এই অংশটা পড়ে নাও — তারপর প্রশ্নগুলো অনেক সহজ লাগবে। পড়া শেষে ফিরে এসে “পড়া হয়ে গেছে” চাপো।",
                style = Bl.type.body,
                color = c.textMain,
            )
        }
    }
}

/**
 * Offers two actions in fixed order: open the book in the reader first, then mark the reading as
 * done.
 */
@Composable
internal fun ReadFoot(
    onCommand: (SessionCommand) -> Unit,
    anybox: Boolean,
) {
    // Sticky foot: open the book in the reader, or mark the reading as done.
    SessionParts.Foot(modifier = Modifier.testTag("sticky-actions")) {
        SessionParts.Cta(
            text = "বই খুলে পড়ি",
            onClick = remember(onCommand) { { onCommand(SessionCommand.OpenReader) } },
            icon = BlIcons.bookOpen,
            testTag = "session-read-open",
        )
        // ReadDone is wrapped in SessionCommand.Input, so it travels the input path, while
        // OpenReader is sent as a direct command.
        SessionParts.Cta(
            text = "পড়া হয়ে গেছে",
            onClick = remember(onCommand) { { onCommand(SessionCommand.Input(SessionInput.ReadDone)) } },
            icon = BlIcons.check,
            testTag = "session-read-done",
        )
    }
}

/**
 * Fallback panel for when the unit's pack is no longer on the device: one clear
 * note with a single action that sends [SessionCommand.Done].
 */
@Composable
internal fun PackMissingContent(onCommand: (SessionCommand) -> Unit) {
    // Full width with top-start alignment places the EmptyState at the top-left rather than
    // centring it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("session-pack-missing"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The OK action's lambda is remembered on onCommand, in the same way as the read foot
        // actions.
        EmptyState(
            icon = BlIcons.bookOpen,
            title = "সেশনটা চালানো গেল না",
            body = "এই অধ্যায়টা ফোনে আর নেই। বই ট্যাব থেকে আবার নামাও।",
            action = StateAction(
                "ঠিক আছে",
                remember(onCommand) { { onCommand(SessionCommand.Done) } },
                "session-pack-missing-ok",
            ),
        )
    }
}
