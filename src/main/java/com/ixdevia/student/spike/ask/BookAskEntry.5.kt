package com.ixdevia.student.spike.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.engine.CardJson
import com.ixdevia.student.spike.ui.card.CardTap
import com.ixdevia.student.spike.ui.card.LearnCardView
import com.ixdevia.student.spike.ui.clean.GreyLine
import com.ixdevia.student.spike.ui.icons.BlIcons

/**
 * One ask turn: switches on the turn's state and draws the matching thinking line, problem card,
 * local view, answer card or notice.
 */
@Composable
private fun TurnView(
    thread: AskThread,
    turnIndex: Int,
    canRetry: Boolean,
    papers: List<LoadedPaper>,
    engine: BookEngine,
    books: List<MyBook>,
    citationsOn: Boolean,
    strictMode: Boolean,
    onWellbeing: () -> Unit,
    onCite: (String) -> Unit,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
    onCopy: (String) -> Unit,
    onLocal: (String) -> Unit,
    /** Folded turns show a single line instead of the full answer card. */
    folded: Boolean = false,
    onExpand: () -> Unit = {},
    /** No report link when null. */
    onReport: (() -> Unit)? = null,
    cardElevation: Dp = 0.dp,
    /** The drawing is shown separately, so the card gets a drawing key instead of an inline link. */
    drawingSeparate: Boolean = true,
    /** Tap target for the separate drawing link. */
    onDrawing: (() -> Unit)? = null,
    onCardOpen: () -> Unit = {},
) {
    // turnIndex must be a valid index into thread.turns, or this throws before anything is drawn.
    val record = thread.turns[turnIndex]
    when (record.st) {
        // Each pending turn gets its own thinking tag and its own cancel action.
        TurnState.Pending -> Thinking(onCancel, "ask-thinking-$turnIndex")
        TurnState.Error -> {
            // Policy failures get a quiet line, not a problem card.
            val failure = record.failure ?: AskAiFailure.Provider
            if (failure in AskFailures.POLICY_FAILURES) GreyLine(
                BookAskAi.failureLine(failure),
                tag = "ask-failed-$turnIndex",
                icon = BlIcons.sparkles
            )
            else {
                // The retry key needs both the caller's canRetry and the problem's own retry flag.
                // An offline problem also gets the wifi-off icon.
                val problem = AskFailures.problem(failure, record.retryable)
                TurnProblem(
                    title = problem.title,
                    body = problem.body,
                    retryKey = if (canRetry && problem.retry) "\u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09cb" else null,
                    onRetry = onRetry,
                    tag = "ask-failed-$turnIndex",
                    icon = if (problem.offline) BlIcons.wifiOff else null,
                    actionTag = "ask-retry-$turnIndex",
                )
            }
        }

        // A stopped turn has no body. It shares the ask-retry tag with the error card, so one test
        // tag finds the retry action in either state.
        TurnState.Stopped -> TurnProblem(
            title = "\u09a5\u09be\u09ae\u09be\u09a8\u09cb \u09b9\u09df\u09c7\u099b\u09c7",
            body = null,
            retryKey = if (canRetry) "\u0986\u09ac\u09be\u09b0 \u099c\u09bf\u099c\u09cd\u099e\u09c7\u09b8 \u0995\u09b0\u09cb" else null,
            onRetry = onRetry,
            tag = "ask-stopped-$turnIndex",
            actionTag = "ask-retry-$turnIndex",
        )

        // A null local payload returns from the whole composable, so this turn draws nothing at
        // all rather than an empty local view.
        TurnState.Local ->
            LocalView(
                thread,
                turnIndex,
                record.local ?: return,
                papers,
                engine,
                books,
                citationsOn,
                strictMode,
                onLocal
            )

        TurnState.Ok -> {
            // Same early return: an Ok turn without a reply renders nothing.
            val reply = record.reply ?: return
            when (reply.kind) {
                ReplyKind.Answered -> {
                    // The label is worked out before the fold check, so folded and full answers
                    // use the same label.
                    val label = AskThreadRules.label(thread, turnIndex)
                    // A folded answer only learns whether a drawing exists, not the drawing
                    // itself.
                    if (folded) FoldedAnswer(
                        label,
                        reply.answer,
                        "ask-folded-$turnIndex",
                        onExpand,
                        reply.drawing != null
                    )
                    else {
                        // Only a separately shown drawing gets a key on the card.
                        val drawView = thread.id.let { sid ->
                            if (drawingSeparate && reply.drawing != null) "$sid-$turnIndex" else null
                        }
                        // The JSON is rebuilt only when the reply, label, citation or strict
                        // flags, or drawing key change, not on every recomposition.
                        val body = remember(reply, label, citationsOn, strictMode, drawView) {
                            // Any exception while building the card JSON becomes null. Because
                            // this sits inside remember, the null result is also kept until one of
                            // the keys changes.
                            runCatching {
                                CardJson.ask(
                                    listOf(
                                        BookAskAi.card(
                                            reply,
                                            label,
                                            drawView
                                        )
                                    ), citationsOn = citationsOn, strictMode = strictMode
                                )
                            }.getOrNull()
                        }
                        // When the JSON could not be built, only the card is skipped. The
                        // no-picture line, drawing link, tags and actions below still render.
                        body?.let { json ->
                            LearnCardView(
                                cardJson = json,
                                onTap = remember(turnIndex, reply, onCite, thread) {
                                    { tap: CardTap ->
                                        when (tap) {
                                            is CardTap.Cite -> BookAskAi.lineOf(
                                                reply,
                                                tap.anchor
                                            )?.let(onCite)
                                            is CardTap.Draw -> AskEvents.drew(
                                                thread,
                                                turnIndex,
                                                tap.ev,
                                                tap.code,
                                                tap.mode
                                            )
                                        }
                                    }
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("ask-ai-card"),
                                elevationDp = cardElevation,
                                onCardOpen = onCardOpen,
                            )
                        }
                        // Asked for a picture but none could be drawn: say so plainly.
                        if (AskDrawRules.noPicture(record.q, reply)) {
                            // This check depends only on the question and reply, so it shows even
                            // when the card failed to build.
                            GreyLine(
                                "\u099b\u09ac\u09bf\u099f\u09be \u09a0\u09bf\u0995\u09ae\u09a4\u09cb \u0986\u0981\u0995\u09be \u0997\u09c7\u09b2 \u09a8\u09be, \u09a4\u09be\u0987 \u09b2\u09c7\u0996\u09be\u09df \u09ac\u09c1\u099d\u09bf\u09df\u09c7 \u09a6\u09bf\u09b2\u09be\u09ae",
                                tag = "ask-no-picture-$turnIndex",
                                icon = BlIcons.sparkles,
                            )
                        }
                        // The drawing is not shown separately: offer a link to it instead.
                        if (!drawingSeparate && reply.drawing != null && onDrawing != null) DrawingLink(
                            onDrawing, "ask-drawing-link-$turnIndex"
                        )
                        // Answer tags on the left, report and copy actions on the right.
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The weighted column takes the leftover width, which pushes the
                            // report and copy actions to the right edge.
                            Column(
                                Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // A guard tag appears only when the reply carries a guard. The
                                // practice flag picks which of its two texts is shown.
                                if (reply.guard != null) AnswerTag(
                                    if (reply.practice) "\u0985\u09a8\u09c1\u09b6\u09c0\u09b2\u09a8\u09c7\u09b0 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u00b7 \u09b6\u09c1\u09a7\u09c1 \u09aa\u09a5 \u09a6\u09c7\u0996\u09be\u099a\u09cd\u099b\u09bf" else "\u0989\u09a4\u09cd\u09a4\u09b0 \u09a2\u09be\u0995\u09be \u00b7 \u09b6\u09c1\u09a7\u09c1 \u09aa\u09a5 \u09a6\u09c7\u0996\u09be\u099a\u09cd\u099b\u09bf",
                                    AskIcons.lock,
                                    "ask-guard-$turnIndex"
                                )
                                if (reply.analogy) AnswerTag(
                                    "\u0989\u09aa\u09ae\u09be \u00b7 \u09ac\u0987\u09df\u09c7 \u09a8\u09c7\u0987",
                                    BlIcons.sparkles,
                                    "ask-analogy-$turnIndex"
                                )
                            }
                            // Brief replies have nothing to report or copy.
                            if (onReport != null && !reply.brief) {
                                // The report link needs both a report callback and a non-brief
                                // reply.
                                ReportLink(onReport, "ask-report-$turnIndex")
                            }
                            if (!reply.brief) {
                                // Keyed on the reply, so the copy action always copies the answer
                                // shown on this card.
                                AskIconButton(
                                    BlIcons.copy,
                                    "\u0989\u09a4\u09cd\u09a4\u09b0 \u0995\u09aa\u09bf \u0995\u09b0\u09cb",
                                    remember(onCopy, reply) { { onCopy(reply.answer) } },
                                    tag = "ask-copy-$turnIndex",
                                )
                            }
                        }
                    }
                }

                // Each non-answer kind shows one fixed grey line. Every tag carries the turn
                // index, so several turns stay distinct in tests.
                ReplyKind.NotInBook -> GreyLine(
                    "\u09ac\u0987\u09df\u09c7\u09b0 \u09b2\u09be\u0987\u09a8\u09c7 \u098f\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0 \u09aa\u09be\u0993\u09df\u09be \u0997\u09c7\u09b2 \u09a8\u09be \u00b7 \u0985\u09a8\u09cd\u09af\u09ad\u09be\u09ac\u09c7 \u099c\u09bf\u099c\u09cd\u099e\u09c7\u09b8 \u0995\u09b0\u09cb",
                    tag = "ask-not-in-book-$turnIndex"
                )
                ReplyKind.Declined -> GreyLine(
                    "\u098f\u0987 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u09c7\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0 \u098f\u0996\u09be\u09a8\u09c7 \u09a6\u09c7\u0993\u09df\u09be \u09af\u09be\u09ac\u09c7 \u09a8\u09be \u00b7 \u09ac\u0987\u09df\u09c7\u09b0 \u09ac\u09bf\u09b7\u09df\u09c7 \u099c\u09bf\u099c\u09cd\u099e\u09c7\u09b8 \u0995\u09b0\u09cb",
                    tag = "ask-declined-$turnIndex"
                )
                // Urgent distress gets the full wellbeing card; otherwise a quiet care card.
                ReplyKind.Wellbeing -> {
                    // A blank care answer falls back to fixed text, so the care card is never
                    // empty.
                    if (reply.urgent) AiWellbeingCard(onWellbeing, urgent = true) else CareCard(
                        reply.answer.ifBlank { "\u098f\u0995\u099f\u09c1 \u09a5\u09be\u09ae\u09cb, \u098f\u0995\u099f\u09c1 \u09ac\u09bf\u09b0\u09a4\u09bf \u09a8\u09be\u0993\u0964 \u09af\u09be\u0995\u09c7 \u09ad\u09b0\u09b8\u09be \u0995\u09b0\u09cb, \u09a4\u09be\u09b0 \u09b8\u09be\u09a5\u09c7 \u0995\u09a5\u09be \u09ac\u09b2\u09cb\u0964 \u09ab\u09bf\u09b0\u09c7 \u098f\u09b2\u09c7 \u098f\u0995\u09a6\u09ae \u099b\u09cb\u099f \u098f\u0995\u099f\u09be \u0985\u0982\u09b6 \u09a6\u09bf\u09df\u09c7 \u0986\u09ac\u09be\u09b0 \u09b6\u09c1\u09b0\u09c1 \u0995\u09b0\u09ac\u0964" }, "ask-care-$turnIndex"
                    )
                }

                // Uses the same lock icon as the guard tag on answered replies.
                ReplyKind.Withheld -> GreyLine(
                    "\u098f\u099f\u09be \u09ac\u0987\u09df\u09c7 \u09a2\u09be\u0995\u09be \u0989\u09a4\u09cd\u09a4\u09b0\u09c7\u09b0 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u00b7 \u0986\u0997\u09c7 \u09a8\u09bf\u099c\u09c7 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09cb",
                    tag = "ask-withheld-$turnIndex",
                    icon = AskIcons.lock
                )

                ReplyKind.BookOff -> GreyLine(
                    "\u098f\u0987 \u09ac\u0987\u09df\u09c7\u09b0 \u09b2\u09c7\u0996\u09be AI-\u09a4\u09c7 \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09ac\u09a8\u09cd\u09a7 \u0986\u099b\u09c7",
                    tag = "ask-book-off-$turnIndex"
                )
                ReplyKind.SelectFirst -> GreyLine(
                    "\u098f\u0987 \u09ac\u0987\u09df\u09c7 AI \u09b6\u09c1\u09a7\u09c1 \u09ac\u09be\u099b\u09be\u0987 \u0995\u09b0\u09be \u09b2\u09be\u0987\u09a8 \u09aa\u09dc\u09c7 \u00b7 \u09b2\u09be\u0987\u09a8 \u09ac\u09c7\u099b\u09c7 \u09a8\u09bf\u09df\u09c7 \u099c\u09bf\u099c\u09cd\u099e\u09c7\u09b8 \u0995\u09b0\u09cb",
                    tag = "ask-select-first-$turnIndex"
                )
            }
        }
    }
}
