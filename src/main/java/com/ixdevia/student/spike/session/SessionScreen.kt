/*
 * Renders the whole session screen from one SessionScreenModel and never changes any state itself:
 * every learner action becomes a SessionCommand that is passed to onCommand. The top bar is always
 * drawn. Below it, the model's phase chooses a loading skeleton, an error, an invalid-request
 * notice or a quiet empty summary; only in other phases does the shown SessionView choose a body
 * and a foot. Each body and foot pair goes through SessionBody, which scrolls the body above a
 * foot that stays in place. Each card is sent to the printed card view or the learn card view
 * according to its JSON.
 */
package com.ixdevia.student.spike.session

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.learn.engine.SessionInput
import com.ixdevia.student.spike.learn.engine.SessionView
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.ContentWidth
import com.ixdevia.student.spike.ui.card.CardTap
import com.ixdevia.student.spike.ui.card.LearnCardView
import com.ixdevia.student.spike.ui.card.PrintedCardView
import com.ixdevia.student.spike.ui.clean.SessionParts
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.motion.LocalReducedMotion
import com.ixdevia.student.spike.ui.state.EmptyState
import com.ixdevia.student.spike.ui.state.ErrorState
import com.ixdevia.student.spike.ui.state.LoadingSkeleton
import com.ixdevia.student.spike.ui.state.SkeletonKind
import com.ixdevia.student.spike.ui.state.StateAction
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * The session screen: a top bar with the mode and the progress, the shown view's body, and its
 * sticky foot. Everything it shows comes from [model]; everything the learner does goes to
 * [onCommand].
 */
@Composable
fun SessionScreen(model: SessionScreenModel, onCommand: (SessionCommand) -> Unit) {
    // The canvas background comes before statusBarsPadding, so it fills the area behind the status
    // bar while the content starts below it.
    Column(Modifier.fillMaxSize().background(Bl.colors.canvas).statusBarsPadding().testTag("session-screen")) {
        SessionTopBar(model, onCommand)
        val view = model.view
        // The phase is checked before the view, so Loading, Error, Invalid and Empty win even when
        // a view is set; a Ready phase that has no view yet falls through to the skeleton at the
        // null check.
        when {
            model.phase == SessionPhase.Loading -> LoadingSkeleton(SkeletonKind.Session)
            model.phase == SessionPhase.Error ->
                ErrorState(onRetry = { onCommand(SessionCommand.Retry) }, message = SessionCopy.INVALID_TITLE)
            model.phase == SessionPhase.Invalid -> EmptyState(
                BlIcons.x, SessionCopy.INVALID_TITLE, SessionCopy.INVALID_BODY,
                StateAction(SessionCopy.BACK, { onCommand(SessionCommand.Done) }, "session-invalid-back"),
            )
            // The empty phase reuses a summary's note when the current view is a Summary; for any
            // other view, summaryNoteOf receives null.
            model.phase == SessionPhase.Empty -> SessionBody(
                body = { QuietHero(summaryNoteOf(view as? SessionView.Summary)) },
                foot = {
                    SessionParts.Foot(Modifier.testTag("sticky-actions")) {
                        // Finishing from the empty state sends Done, the same command the invalid
                        // notice's back action sends.
                        SessionParts.Cta(SessionCopy.FINISH, { onCommand(SessionCommand.Done) }, testTag = "session-summary-done")
                    }
                },
            )
            view == null -> LoadingSkeleton(SkeletonKind.Session)
            else -> ViewBody(model, view, onCommand)
        }
    }
}

/** The body and foot of one shown [view]. */
@Composable
private fun ColumnScope.ViewBody(model: SessionScreenModel, view: SessionView, onCommand: (SessionCommand) -> Unit) {
    // Read once per composition and passed only to the question foot.
    val reduceMotion = LocalReducedMotion.current
    // Every view that has a card draws CardHead, then the card, then its own content; the foot
    // variants differ only in the flags they are given.
    when (view) {
        is SessionView.Intro -> SessionBody(
            body = { IntroContent(view) },
            foot = {
                SessionParts.Foot(Modifier.testTag("sticky-actions")) {
                    SessionParts.Cta(view.cta, { onCommand(SessionCommand.Input(SessionInput.Begin)) }, testTag = "session-begin")
                }
            },
        )
        is SessionView.ReadBlock -> SessionBody(body = { ReadContent(view) }, foot = { ReadFoot(onCommand, anybox = false) })
        is SessionView.Question -> SessionBody(
            body = {
                CardHead(model, view)
                SessionCard(view.cardJson, onCommand, Modifier.fillMaxWidth().testTag("session-card"))
                QuestionContent(model, view, onCommand)
            },
            foot = { QuestionFoot(view, onCommand, reduceMotion) },
        )
        is SessionView.SelfCheck -> SessionBody(
            body = {
                CardHead(model, view)
                SelfCheckLead(view)
                SessionCard(view.cardJson, onCommand, Modifier.fillMaxWidth().testTag("session-card"))
                SelfCheckContent(model, view, onCommand)
            },
            foot = { SelfCheckFoot(view, onCommand, sticky = true) },
        )
        is SessionView.Worked -> SessionBody(
            body = {
                CardHead(model, view)
                SessionCard(view.cardJson, onCommand, Modifier.fillMaxWidth().testTag("session-card"))
                WorkedContent()
            },
            foot = { WorkedFoot(view, onCommand, navPadding = true) },
        )
        is SessionView.Feedback -> SessionBody(
            body = {
                CardHead(model, view)
                SessionCard(view.cardJson, onCommand, Modifier.fillMaxWidth().testTag("session-card"))
                FeedbackContent(model, view, onCommand)
            },
            foot = { FeedbackPanel(model, view, onCommand, navPadding = true) },
        )
        is SessionView.BossResult -> SessionBody(
            body = { BossResultContent(model, view, onCommand) },
            foot = { BossResultFoot(model, view, onCommand, showMore = true) },
        )
        is SessionView.Summary -> SessionBody(
            body = { SummaryContent(model, view) },
            foot = { SummaryFoot(model, view, onCommand, showMore = true) },
        )
        // PackMissing is matched by value rather than by type, and its foot is empty, so its body
        // fills all the height under the top bar.
        SessionView.PackMissing -> SessionBody(body = { PackMissingContent(onCommand) }, foot = {})
    }
}

/** A scrolling body over a fixed foot. */
@Composable
private fun ColumnScope.SessionBody(body: @Composable ColumnScope.() -> Unit, foot: @Composable () -> Unit) {
    // weight(1f) gives the body the height the foot leaves, so only the body scrolls and the foot
    // stays at the bottom; the padding comes after verticalScroll, so the 16dp insets scroll with
    // the content.
    Column(
        Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
            .testTag("session-body"),
    ) {
        ContentWidth { body() }
    }
    // The foot is emitted after the weighted column in the caller's ColumnScope, so it sits below
    // the body at its natural height.
    foot()
}

/** The bar over the session: leave, the mode, and the progress. */
@Composable
private fun SessionTopBar(model: SessionScreenModel, onCommand: (SessionCommand) -> Unit) {
    val bar = model.bar
    Column(Modifier.fillMaxWidth().padding(start = 8.dp, end = 16.dp, top = 4.dp, bottom = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The close button sends Pause, not Done, so leaving from here is reported as a pause.
            BlIconButton(
                BlIcons.x, SessionCopy.CLOSE, { onCommand(SessionCommand.Pause) },
                Modifier.testTag("session-close"),
            )
            Spacer(Modifier.width(4.dp))
            Text(
                model.modeLabel,
                Modifier.weight(1f).testTag("session-mode"),
                color = Bl.colors.textMain,
                style = Bl.type.label,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // With a total of 0, the bar and its spoken line are left out entirely; current, total and
        // extra are used only in the spoken description.
        if (bar.total > 0) {
            SessionParts.ProgressBar(
                bar.fraction,
                Modifier.fillMaxWidth().padding(start = 8.dp).testTag("session-progress"),
                contentDescription = SessionCopy.progressSpoken(bar.current, bar.total, bar.extra),
            )
        }
        // The resumed note shows whenever the model marks the session as resumed: under the bar,
        // or directly under the title row when there is no bar.
        if (model.resumed) {
            SessionParts.Meta(SessionCopy.RESUMED, Modifier.padding(start = 8.dp, top = 6.dp).testTag("session-resumed"))
        }
    }
}

/** The eyebrow over a card. */
@Composable
private fun CardHead(model: SessionScreenModel, view: SessionView) {
    // A null eyebrow returns early, so nothing is drawn and no padding is added.
    val eyebrow = eyebrowOf(model.request, model.header, view, model.bar) ?: return
    SessionParts.Eyebrow(
        eyebrow.icon.vector(),
        eyebrow.text,
        Modifier.padding(top = 12.dp, bottom = 8.dp),
        testTag = "session-eyebrow",
    )
}

/**
 * This when is an expression with no else, so a new EyebrowIcon case must be mapped here before
 * the code compiles.
 */
private fun EyebrowIcon.vector(): ImageVector = when (this) {
    EyebrowIcon.Quick -> BlIcons.zap
    EyebrowIcon.Review -> BlIcons.refreshCw
    EyebrowIcon.Boss -> BlIcons.crown
    EyebrowIcon.Example -> BlIcons.pencil
    EyebrowIcon.Practice -> BlIcons.target
}

/** The native (non-card) block of a session page: its parts stacked with an even gap. */
@Composable
internal fun Native(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The 12dp top padding separates the block from what comes before it, and spacedBy puts 12dp
    // only between children, not after the last one.
    Column(
        modifier.fillMaxWidth().padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/** One card of the session: a printed card in the session look, else a learn card. */
@Composable
internal fun SessionCard(cardJson: String, onCommand: (SessionCommand) -> Unit, modifier: Modifier = Modifier) {
    // The JSON is checked on each composition; a printed card goes through SessionCards.present
    // before it is drawn, while a learn card is drawn from the raw JSON.
    if (SessionCards.isPrinted(cardJson)) {
        PrintedCardView(SessionCards.present(cardJson), { onCommand(SessionCommand.Printed(it)) }, modifier)
    } else {
        // Only citation taps reach onCommand, as OpenLine with the cited anchor and a null second
        // argument; all other learn-card taps are dropped here.
        LearnCardView(cardJson, { tap -> if (tap is CardTap.Cite) onCommand(SessionCommand.OpenLine(tap.anchor, null)) }, modifier)
    }
}

/** A calm hero carrying one note, for a summary without a score. */
@Composable
internal fun QuietHero(text: String) {
    SessionParts.Hero(Modifier.testTag("session-summary-quiet")) {
        Text(text, color = Bl.colors.textMain, style = Bl.type.body)
    }
}

/** The card JSON of the shown view, or null on views without a card. */
internal fun cardJsonOf(view: SessionView?): String? = when (view) {
    is SessionView.Question -> view.cardJson
    is SessionView.SelfCheck -> view.cardJson
    is SessionView.Worked -> view.cardJson
    is SessionView.Feedback -> view.cardJson
    else -> null
}

/**
 * The confetti count for a celebration keyed by [key]: fixed and positive per key while
 * [celebrate] holds, so each new key bursts once; 0 draws nothing.
 */
internal fun celebrationTrigger(key: String, celebrate: Boolean): Int =
    if (celebrate) (key.hashCode() and Int.MAX_VALUE).coerceAtLeast(1) else 0

/** The learner asked the system for bigger type. */
@Composable
internal fun largeFont(): Boolean = isLargeFont(LocalDensity.current.fontScale)
