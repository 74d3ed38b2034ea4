/*
 * Fills the passage sheet for the currently selected lines with a header, a title, what others
 * asked, the passage's resources and a column of action rows. The inputs refs, actions, res and
 * threads decide which rows appear. Each row's click either calls onDismiss and then navigates or
 * opens a resource sheet, or replaces the current sheet through state.setSheet. Click lambdas are
 * memoized with remember, keyed on the values they capture, so a new lambda is built only when one
 * of those values changes. The private helpers at the end build ReaderSheet.Ask for a new
 * question, a resumed thread or an opened FAQ answer; the FAQ path attaches AskThreads to the
 * context before it opens a thread.
 */
package com.ixdevia.student.spike.reader

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.ask.AskAvailability
import com.ixdevia.student.spike.ask.AskAvailabilityRules
import com.ixdevia.student.spike.ask.AskHost
import com.ixdevia.student.spike.ask.AskThread
import com.ixdevia.student.spike.ask.AskThreadCopy
import com.ixdevia.student.spike.ask.AskThreadKey
import com.ixdevia.student.spike.ask.AskThreadRules
import com.ixdevia.student.spike.ask.AskThreads
import com.ixdevia.student.spike.ask.StoredCite
import com.ixdevia.student.spike.ask.InsightFaq
import com.ixdevia.student.spike.ask.OthersAskedBlock
import com.ixdevia.student.spike.ask.OthersAskedRules
import com.ixdevia.student.spike.ask.OthersView
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.resources.ResScope
import com.ixdevia.student.spike.resources.ResSheet
import com.ixdevia.student.spike.resources.ResourceCopy
import com.ixdevia.student.spike.resources.ResourcePlacement
import com.ixdevia.student.spike.resources.ResourceText
import com.ixdevia.student.spike.resources.ResourceUi
import com.ixdevia.student.spike.resources.ResRow
import com.ixdevia.student.spike.resources.topicTitle
import com.ixdevia.student.spike.ui.clean.CleanRow
import com.ixdevia.student.spike.ui.clean.CleanTitle
import com.ixdevia.student.spike.ui.theme.Bl

/** Body of the passage sheet: the line-voice header, the selection title,
 *  what others asked, the passage's resources and the action rows. */
@Composable
internal fun ColumnScope.PassageSheetBody(
    bookOff: Boolean, shelf: BookShelf, refs: List<LineRef>,
    actions: PassageActions?, page: ShelfPage, state: BookReaderState,
    onDismiss: () -> Unit, others: OthersView?, res: ResScope?,
    context: Context,
    actionsState: MutableState<PassageActions?>,
    availability: AskAvailability, navigator: Navigator,
    threads: State<List<AskThread>>,
) {
        // No line-voice header for a book whose text may not be sent to AI.
        if (!bookOff) {
            // Null when there are no actions, so the header then gets no topic.
            val topicId = actions?.topicId
            // Built on every recomposition from state.revealedQuestions(), so the header is given
            // the set as it stands at that composition.
            val host = AskHost(
                revealed = state.revealedQuestions(),
            )
            // Memoize the lambdas LineVoiceHeader takes.
            val onDismissAfterAsk = remember(onDismiss, state) {
                // A new handler is built only when onDismiss or state changes; otherwise the same
                // instance is reused across recompositions.
                PassageSheetDismissHandler(onDismiss, state)
            }
            // Keyed on refs and actions so the lambda always asks about the current selection; a
            // lambda kept from an earlier selection would anchor the Ask sheet to the old lines.
            val onAsk = remember(state, refs, actions) {
                { id: String, saved: Boolean ->
                    askFromSheet(state, refs, actions, id, saved)
                }
            }
            // Only state is captured, so only a change of state makes a new lambda.
            val onRevealAsked = remember(state) {
                { cq: String -> state.revealAsked(cq) }
            }
            // The book id comes from the page stub, not from the selected refs.
            LineVoiceHeader(
                shelf, refs, topicId = topicId,
                bookId = page.stub.bookId,
                host = host,
                onDismissAfterAsk = onDismissAfterAsk,
                onAsk = onAsk, onRevealAsked = onRevealAsked,
            )
        }

        // The title block shows the selection count with the book title and printed page label
        // below it.
        Column {
            // The count is the number of selected line refs; for example, three refs pass 3 to
            // selected.
            CleanTitle(
                BookReaderCopy.selected(refs.size),
                testTag = "passage-title",
            )
            // Looks up the book title on the shelf by the page's book id and pairs it with the
            // printed label of this page.
            Text(
                BookReaderCopy.bookPage(
                    shelf.bookTitle(page.stub.bookId),
                    page.stub.printedLabel,
                ),
                color = Bl.colors.textSub,
                style = Bl.type.small,
            )
        }

        // What other learners asked about this passage.
        others?.let { v ->
            val now = System.currentTimeMillis()
            // actionsState is not a key: the lambda reads actionsState.value when it is clicked,
            // so it sees the current actions without being rebuilt when they change.
            val onFaqAfterDismiss = remember(
                context, state, shelf, page, refs,
            ) {
                { faq: InsightFaq ->
                    openFaqFromSheet(
                        context, state, shelf, page,
                        refs, actionsState.value, faq,
                    )
                }
            }
            // now is sampled once per recomposition and passed with the view.
            OthersAskedBlock(
                view = v, now = now,
                onFaq = onFaqAfterDismiss,
            )
        }

        // Resources placed on this passage; the first two as rows,
        // the rest behind a "more" row.
        val passageRes = remember(res?.key, refs) {
            // Recomputed only when res?.key or refs change. With no res scope the result is an
            // empty list, which hides the whole resource block below.
            res?.let { r ->
                val lines = page.page?.lines
                    ?: shelf.looseLines(page.pageId)
                // The page's own lines are used when loaded; otherwise the shelf's loose lines for
                // the page id stand in as the source for the blocks.
                ResourcePlacement.passage(
                    r.views, refs,
                    ResourceReader.blocks(page, lines),
                )
            }.orEmpty()
        }
        // The res check also smart-casts res to non-null for the rows below.
        if (res != null && passageRes.isNotEmpty()) {
            Column(Modifier.fillMaxWidth()) {
                // Only the first PASSAGE_ROWS entries get their own row; the rest are reached
                // through the "more" row.
                passageRes.take(ResourcePlacement.PASSAGE_ROWS).forEach { v ->
                    val face = res.face(v)
                    // The sheet is dismissed before the resource opens; locked is taken from res
                    // for this view at click time.
                    val onOpen = remember(onDismiss, res, v) {
                        {
                            onDismiss()
                            ResourceUi.open(
                                res.paperId, v, "passage",
                                locked = res.locked(v),
                            )
                        }
                    }
                    // Each visible resource gets one row built from its face.
                    ResRow(
                        face = face,
                        onClick = onOpen,
                        testTag = "passage-res",
                    )
                }
                // The "more" row counts what the two rows above leave out. For example, five
                // resources give a count of 3, and drop(PASSAGE_ROWS) passes exactly those three ids.
                if (passageRes.size > ResourcePlacement.PASSAGE_ROWS) {
                    // The count shown is the total minus the rows already listed.
                    val lbl = ResourceCopy.passageMore(
                        ResourceText.n(passageRes.size - ResourcePlacement.PASSAGE_ROWS),
                    )
                    // Keyed on passageRes so the ids passed to the picker always match the list
                    // the label was counted from.
                    val onMore = remember(
                        onDismiss, res, passageRes,
                    ) {
                        {
                            onDismiss()
                            // The picker receives only the ids left out of the visible rows, in
                            // list order.
                            ResourceUi.show(ResSheet.Pick(
                                res.paperId,
                                passageRes.drop(ResourcePlacement.PASSAGE_ROWS).map { it.id },
                                "passage",
                            ))
                        }
                    }
                    // The "more" row is the last in this column, so it draws no divider.
                    CleanRow(
                        lbl, subtitle = null,
                        leading = { Icon(Icons.Filled.Add, contentDescription = null) },
                        testTag = "passage-res-more", noDivider = true,
                        onClick = onMore,
                    )
                }
            }
        }

        // Action rows: ask, question bank, other books, past exams, topic resources, bookmark and
        // report, each shown only when its data is present.
        Column(Modifier.fillMaxWidth()) {
            // Why asking is unavailable, if it is.
            val disabled = AskAvailabilityRules.line(availability)
                ?: if (bookOff) {
                    "\u098f\u0987 \u09ac\u0987\u09df\u09c7\u09b0 \u09b2\u09c7\u0996\u09be AI-\u09a4\u09c7 \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09ac\u09a8\u09cd\u09a7 \u0986\u099b\u09c7"
                } else {
                    // Precedence: the availability rule's reason wins; otherwise a fixed reason
                    // when the book is off; otherwise null, which leaves asking enabled.
                    null
                }
            // Resume this passage's newest thread instead of
            // starting a new one.
            val allThreads = threads.value
            // The thread is looked up by a Line key made from the selected refs' values. The turns
            // check sits outside remember, so a newest thread with no turns counts as no thread.
            val thread = remember(allThreads, refs) {
                    AskThreadRules.newestFor(
                        allThreads,
                        AskThreadKey.Line(refs.map { it.value }),
                    )
                }?.takeIf { it.turns.isNotEmpty() }
            // Passes whether a thread exists; the returned pair, if any, supplies a title (first)
            // and a subtitle (second).
            val own = OthersAskedRules.ownRow(
                others,
                thread != null,
            )
            // Title precedence: a resumable thread gets the fixed resume label; otherwise the
            // own-row title; otherwise the fixed default.
            val label = if (thread != null) {
                "\u09b2\u09bf\u0996\u09c7 \u099a\u09be\u09b2\u09bf\u09df\u09c7 \u09af\u09be\u0993"
            } else {
                own?.first ?: "\u09b2\u09bf\u0996\u09c7 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u0995\u09b0\u09cb"
            }
            // Subtitle precedence: disabled reason, then the thread's usage line, then the own-row
            // subtitle, then the fixed default. For example, with asking available and a thread
            // that has turns, the subtitle is lineAlap of AskThreadRules.used for that thread.
            val sub = disabled
                ?: thread?.let { AskThreadCopy.lineAlap(AskThreadRules.used(it)) }
                ?: own?.second
                ?: "\u09b2\u09bf\u0996\u09c7 \u09aa\u09be\u09a0\u09be\u0993, \u09ac\u0987\u09df\u09c7\u09b0 \u09b2\u09be\u0987\u09a8 \u09aa\u09dc\u09c7 AI \u0989\u09a4\u09cd\u09a4\u09b0 \u09a6\u09c7\u09ac\u09c7"
            // Disabled whenever asking is unavailable.
            val onThreadAfterDismiss = remember(state, refs, actions, thread) {
                { askFromThread(state, refs, actions, thread) }
            }
            // The icon follows the same thread check as the title: Refresh when resuming, Edit
            // when starting.
            CleanRow(
                title = label,
                subtitle = sub,
                leading = {
                    Icon(
                        if (thread != null) Icons.Filled.Refresh else Icons.Filled.Edit,
                        contentDescription = null,
                    )
                },
                isDisabled = disabled != null,
                testTag = "passage-ask",
                onClick = onThreadAfterDismiss,
            )
            // Question-bank questions for this passage.
            actions?.takeIf { it.questions > 0 }?.let { na ->
                val onQuestionsAfterDismiss = remember(onDismiss, navigator, na) {
                    {
                        // Dismissed before the push so the sheet does not stay over the new route.
                        onDismiss()
                        // The question bank is opened with the line preset carried by the actions.
                        navigator.push(
                            Route.QuestionBank(na.linePresetJson),
                        )
                    }
                }
                // Shown only when the passage has at least one question; the count goes into the
                // title.
                CleanRow(
                    title = BookReaderCopy.questions(na.questions),
                    subtitle = "\u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u09ac\u09cd\u09af\u09be\u0982\u0995\u09c7, \u0989\u09a4\u09cd\u09a4\u09b0 \u09a2\u09be\u0995\u09be \u09a5\u09be\u0995\u09ac\u09c7",
                    leading = { Icon(Icons.Filled.CheckCircle, contentDescription = null) },
                    testTag = "passage-questions",
                    onClick = onQuestionsAfterDismiss,
                )
            }
            // How other books write the same thing.
            actions?.otherBooksItemId?.let { id ->
                val onOtherBooksAfterDismiss = remember(state, id, refs) {
                    {
                        // Replaces this sheet instead of dismissing it. refs.first() needs a
                        // non-empty selection; the first ref's value is passed along with the item
                        // id.
                        state.setSheet(
                            ReaderSheet.OtherBooks(
                                id, refs.first().value,
                            ),
                        )
                    }
                }
                CleanRow(
                    title = "\u0985\u09a8\u09cd\u09af \u09ac\u0987\u09df\u09c7",
                    subtitle = "\u098f\u0995\u0987 \u0995\u09a5\u09be \u0985\u09a8\u09cd\u09af \u09ac\u0987 \u0995\u09c0\u09ad\u09be\u09ac\u09c7 \u09b2\u09bf\u0996\u09c7\u099b\u09c7",
                    leading = { Icon(Icons.Filled.Search, contentDescription = null) },
                    testTag = "passage-other-books",
                    onClick = onOtherBooksAfterDismiss,
                )
            }
            // Earlier exam questions taken from this passage.
            actions?.takeIf { it.pastItemIds.isNotEmpty() }?.let { pa ->
                val onPastAfterDismiss = remember(state, pa) {
                    {
                        // Shown only when there is at least one past item id; all ids go to the
                        // Past sheet.
                        state.setSheet(
                            ReaderSheet.Past(pa.pastItemIds),
                        )
                    }
                }
                CleanRow(
                    title = "\u0986\u0997\u09c7 \u098f\u09b8\u09c7\u099b\u09c7",
                    subtitle = "\u0995\u09cb\u09a8 \u09aa\u09b0\u09c0\u0995\u09cd\u09b7\u09be\u09df \u098f\u0987 \u0985\u0982\u09b6 \u09a5\u09c7\u0995\u09c7 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u098f\u09b8\u09c7\u099b\u09c7",
                    leading = { Icon(Icons.Filled.DateRange, contentDescription = null) },
                    testTag = "passage-past",
                    onClick = onPastAfterDismiss,
                )
            }
            // Topic resources, shown only when none were placed
            // on the passage itself.
            val topicKey = actions?.topicId
            // The topic key may be null when there are no actions; listTopic receives it as is.
            val listedTopic = res?.listTopic(topicKey)
            val listed = if (
                res != null && passageRes.isEmpty()
                && listedTopic != null
            ) {
                // Topic resources are listed only when nothing was placed on the passage itself,
                // so the two resource blocks never both appear.
                ResourcePlacement.listed(
                    res.views, listedTopic,
                )
            } else {
                emptyList()
            }
            // These null checks repeat the ones above so res and listedTopic smart-cast to
            // non-null in the block.
            if (
                res != null
                && listedTopic != null
                && listed.isNotEmpty()
            ) {
                // Example: four listed resources with one done give passageTopicRowM(n(4), n(1)).
                val n = ResourceText.n(listed.size)
                val done = listed.count(res::done)
                val lbl = ResourceCopy.passageTopicRowM(n, ResourceText.n(done))
                // Non-null copy of the topic for the lambda below.
                val theme = listedTopic
                // theme is captured so the lambda keeps the non-null topic.
                val onTopicAfterDismiss = remember(onDismiss, res, theme) {
                    {
                        onDismiss()
                        // The topic list opens with this single topic and its title from the res
                        // scope.
                        ResourceUi.show(ResSheet.TopicList(
                            res.paperId, listOf(theme),
                            topicTitle(res, theme),
                            "passage",
                        ))
                    }
                }
                // Leads with a fixed title; the subtitle carries the counts.
                CleanRow(
                    title = "\u098f\u0987 \u099f\u09aa\u09bf\u0995\u09c7\u09b0 \u09ad\u09bf\u09a1\u09bf\u0993 \u0993 \u0985\u09cd\u09af\u09be\u09a8\u09bf\u09ae\u09c7\u09b6\u09a8",
                    subtitle = lbl,
                    leading = { Icon(Icons.Filled.PlayArrow, contentDescription = null) },
                    testTag = "passage-res-topic",
                    onClick = onTopicAfterDismiss,
                )
            }
            // onDismiss runs once state.bookmark returns, whether or not its callback has run by
            // then.
            val onBookmarkAfterDismiss = remember(state, refs, onDismiss) {
                {
                    // The callback picks one of two fixed messages by ok and shows it through
                    // state.say.
                    state.bookmark(refs) { ok ->
                        state.say(
                            if (ok) "\u09ac\u09c1\u0995\u09ae\u09be\u09b0\u09cd\u0995 \u09b9\u09b2\u09cb \u00b7 \u09aa\u09b0\u09c7 \u098f\u0996\u09be\u09a8 \u09a5\u09c7\u0995\u09c7\u0987 \u09aa\u09dc\u09be \u09b6\u09c1\u09b0\u09c1 \u0995\u09b0\u09a4\u09c7 \u09aa\u09be\u09b0\u09ac\u09c7"
                            else "\u0986\u09b0 \u09ac\u09c1\u0995\u09ae\u09be\u09b0\u09cd\u0995 \u09b0\u09be\u0996\u09be \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be \u2014 \u09aa\u09c1\u09b0\u09cb\u09a8\u09cb \u0995\u09df\u09c7\u0995\u099f\u09be \u09b8\u09b0\u09bf\u09df\u09c7 \u09a8\u09be\u0993",
                        )
                    }
                    // Dismissing last lets the bookmark request start before the sheet goes away.
                    onDismiss()
                }
            }
            // The bookmark row is shown for every selection, with no condition.
            CleanRow(
                title = "\u098f\u0996\u09be\u09a8\u09c7 \u09ac\u09c1\u0995\u09ae\u09be\u09b0\u09cd\u0995",
                subtitle = "\u09aa\u09b0\u09c7 \u098f\u0996\u09be\u09a8 \u09a5\u09c7\u0995\u09c7\u0987 \u09aa\u09dc\u09be \u09b6\u09c1\u09b0\u09c1 \u0995\u09b0\u09a4\u09c7 \u09aa\u09be\u09b0\u09ac\u09c7",
                leading = { Icon(Icons.Filled.Star, contentDescription = null) },
                testTag = "passage-bookmark",
                onClick = onBookmarkAfterDismiss,
            )
            // Replaces this sheet with the report sheet; unlike most rows it does not call
            // onDismiss.
            val onReport = remember(state) { { state.setSheet(ReaderSheet.Report) } }
            CleanRow(
                title = "\u09ad\u09c1\u09b2 \u09ae\u09a8\u09c7 \u09b9\u099a\u09cd\u099b\u09c7?",
                subtitle = "\u09b2\u09c7\u0996\u09be\u09df \u09ac\u09be \u09b8\u09c2\u09a4\u09cd\u09b0\u09c7 \u09b8\u09ae\u09b8\u09cd\u09af\u09be \u09a5\u09be\u0995\u09b2\u09c7 \u099c\u09be\u09a8\u09be\u0993",
                leading = { Icon(Icons.Filled.Warning, contentDescription = null) },
                testTag = "passage-report",
                noDivider = true,
                onClick = onReport,
            )
        }
}

 /**
  * Called from the header with a question id and saved flag; opens the Ask sheet anchored to the
  * selection with the actions' topic, if any.
  */
 private fun askFromSheet(
    state: BookReaderState,
    refs: List<LineRef>,
    actions: PassageActions?,
    id: String,
    saved: Boolean,
) {
    state.setSheet(
        ReaderSheet.Ask(
            BookPassage.askAnchor(refs),
            actions?.topicId,
            id,
            saved,
        ),
    )
}

 /**
  * Opens the Ask sheet anchored to the selection; a given thread is resumed by id, and focus is
  * always true.
  */
 private fun askFromThread(
    state: BookReaderState,
    refs: List<LineRef>,
    actions: PassageActions?,
    thread: AskThread?,
) {
    // With no thread, threadId is null and the sheet opens with the input raised.
    state.setSheet(
        ReaderSheet.Ask(
            BookPassage.askAnchor(refs),
            actions?.topicId,
            threadId = thread?.id,
            focus = true,
        ),
    )
}

/**
 * Takes actions as read at click time and passes only its topic id on to openFaq.
 */
private fun openFaqFromSheet(
    context: Context,
    state: BookReaderState,
    shelf: BookShelf,
    page: ShelfPage,
    refs: List<LineRef>,
    actions: PassageActions?,
    faq: InsightFaq,
) {
    // topicId is null when no actions are present.
    openFaq(
        context, state, shelf, page, refs, faq,
        actions?.topicId,
    )
}

/**
 * Opens a verified answer others asked about these lines as an answered Ask thread, citing the
 * lines the answer was checked against, and shows it in the Ask sheet.
 */
private fun openFaq(
    context: Context,
    state: BookReaderState,
    shelf: BookShelf,
    page: ShelfPage,
    refs: List<LineRef>,
    faq: InsightFaq,
    topicId: String?,
) {
    // AskThreads is attached to the context before any thread call below.
    AskThreads.attach(context)
    // Cite ids come from the original position, so a dropped cite leaves a gap: three cites whose
    // second page is not on the shelf give c1 and c3.
    val cites = faq.cites.mapIndexedNotNull { i, (pageId, lineKey) ->
        val at = shelf.shelfPage(pageId) ?: return@mapIndexedNotNull null
        StoredCite(
            "c${i + 1}", LineRef.of(pageId, lineKey).value,
            BookReaderCopy.bookPage(shelf.bookTitle(at.stub.bookId), at.stub.printedLabel), at.stub.bookId,
        )
    }
    // When no thread is opened the function returns and the sheet stays as it is.
    val opened = AskThreads.openFaq(faq, refs.map { it.value }, topicId, page.stub.bookId, cites) ?: return
    // Assigns state.sheet directly, with the new thread's id and no focus or saved flag.
    state.sheet = ReaderSheet.Ask(BookPassage.askAnchor(refs), topicId, opened.thread.id)
}
