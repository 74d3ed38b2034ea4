/*
 * Builds the reader's more-options sheet as a ColumnScope extension, so its rows and settings
 * columns go straight into the caller's column. Navigation rows work in one of two ways. Some
 * switch to another reader sheet through onPick and never call onDismiss here. Others call
 * onDismiss first and then open a global UI such as FeedbackUi or ResourceUi. Optional rows depend
 * on their inputs: onVideobook, onOtherBooks, res and gate. Settings are written through
 * Context-based helpers and confirmed with state.say, but the values shown (heatOn, size,
 * rs.settings.marks) come from the caller, so a change appears only after the caller recomposes
 * with new values.
 */
package com.ixdevia.student.spike.reader

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.ixdevia.student.spike.app.BookTextSize
import com.ixdevia.student.spike.app.BookTextSizes
import com.ixdevia.student.spike.app.ReaderHeat
import com.ixdevia.student.spike.ask.AskAvailability
import com.ixdevia.student.spike.ask.AskAvailabilityRules
import com.ixdevia.student.spike.ask.AskThreadCopy
import com.ixdevia.student.spike.feedback.FeedbackContext
import com.ixdevia.student.spike.feedback.FeedbackState
import com.ixdevia.student.spike.feedback.FeedbackUi
import com.ixdevia.student.spike.feedback.historyMeta
import com.ixdevia.student.spike.resources.ResMarks
import com.ixdevia.student.spike.resources.ResScope
import com.ixdevia.student.spike.resources.ResSheet
import com.ixdevia.student.spike.resources.ResourceCopy
import com.ixdevia.student.spike.resources.ResourcePlacement
import com.ixdevia.student.spike.resources.ResourcePrefs
import com.ixdevia.student.spike.resources.ResourceText
import com.ixdevia.student.spike.resources.ResourceUi
import com.ixdevia.student.spike.resources.topicTitle
import com.ixdevia.student.spike.ui.clean.CleanLabel
import com.ixdevia.student.spike.ui.clean.CleanRow
import com.ixdevia.student.spike.ui.clean.CleanSegment

/**
 * Body of the reader's "আরও" sheet: feedback rows, search and bookmarks,
 * videobook, resources, other books, Ask, the heat toggle, book switching,
 * and the text-size and resource-mark settings below them.
 */
@Composable
@Suppress("LongParameterList")
fun ColumnScope.MoreSheetContent(
    res: ResScope?,
    topicId: String?,
    chapterTopics: List<String>,
    count: Int?,
    ai: AskAvailability,
    alaps: Int,
    gate: Boolean,
    heatOn: Boolean,
    asked: Boolean?,
    size: BookTextSize,
    context: Context,
    state: BookReaderState,
    feedbackContext: FeedbackContext,
    feedbackState: State<FeedbackState>,
    onPick: (ReaderSheet) -> Unit,
    onVideobook: (() -> Unit)?,
    onOtherBooks: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // The action rows share one full-width Column, while the text-size and marks columns below are
    // emitted as separate children of the receiver scope.
    Column(Modifier.fillMaxWidth()) {
        // --- Actions: feedback first, doorways below. ---
        CleanRow(
            title = "\u09ae\u09a4\u09be\u09ae\u09a4 \u09a6\u09bf\u09a8",
            subtitle = "\u098f\u0987 \u09ac\u0987\u09df\u09c7\u09b0 \u09b8\u09ae\u09b8\u09cd\u09af\u09be \u09ac\u09be \u09aa\u09b0\u09be\u09ae\u09b0\u09cd\u09b6",
            trailing = { CleanArrow() },
            onClick = {
                onDismiss()
                FeedbackUi.open(feedbackContext)
            },
            testTag = "more-feedback",
        )
        // Own feedback history; the subtitle counts unread entries.
        CleanRow(
            title = "\u0986\u09ae\u09be\u09b0 \u09ae\u09a4\u09be\u09ae\u09a4",
            subtitle = historyMeta(feedbackState.value.unreadIds.size),
            trailing = { CleanArrow() },
            onClick = {
                onDismiss()
                FeedbackUi.history(feedbackContext)
            },
            testTag = "more-my-feedback",
        )
        // Search and bookmarks hand a ReaderSheet to onPick without calling onDismiss, unlike the
        // feedback rows above, which close the sheet before opening FeedbackUi.
        CleanRow(
            title = "\u09ac\u0987\u09df\u09c7 \u0996\u09cb\u0981\u099c\u09cb",
            subtitle = "\u09b6\u09ac\u09cd\u09a6 \u09b2\u09bf\u0996\u09b2\u09c7 \u09b8\u09ac \u09aa\u09be\u09a4\u09be\u09b0 \u09ae\u09bf\u09b2",
            trailing = { CleanArrow() },
            onClick = { onPick(ReaderSheet.Search) },
            testTag = "more-search",
        )
        // A null count gives a null subtitle. A count of 0 is not null, so it still goes through
        // BookReaderCopy.bookmarkCount.
        CleanRow(
            title = "\u09ac\u09c1\u0995\u09ae\u09be\u09b0\u09cd\u0995",
            subtitle = count?.let { BookReaderCopy.bookmarkCount(it) },
            trailing = { CleanArrow() },
            onClick = { onPick(ReaderSheet.Bookmarks) },
            testTag = "more-bookmarks",
        )
        // Only shown when the caller provides a videobook action.
        if (onVideobook != null) {
            // onDismiss runs before onVideobook, so the sheet is closed before the videobook
            // action starts.
            CleanRow(
                title = "\u098f\u0987 \u099f\u09aa\u09bf\u0995 \u09b6\u09c1\u09a8\u09c7 \u09b6\u09bf\u0996\u09bf",
                subtitle = null,
                trailing = { CleanArrow() },
                onClick = {
                    onDismiss()
                    onVideobook()
                },
                testTag = "more-videobook",
            )
        }
        // Resources doorway: the topic's own listing first, the chapter's
        // topics as the fallback, nothing when neither has views.
        if (res != null) {
            // The possibly null topicId goes straight to listTopic. A null result leaves
            // topicViews empty, so the when below falls back to the chapter row.
            val listedTopic = res.listTopic(topicId)
            val topicViews = if (listedTopic != null) ResourcePlacement.listed(res.views, listedTopic) else emptyList()
            // Views from every chapter topic are merged and deduplicated by id, so a view listed
            // under two topics counts once. For example, topic A with views 1 and 2 and topic B
            // with views 2 and 3 give three views. An empty chapterTopics list gives no views, and
            // then no resources row at all.
            val chapterViews = chapterTopics
                .flatMap { ResourcePlacement.listed(res.views, it) }
                .distinctBy { it.id }
            when {
                // The listedTopic null check is redundant at runtime, since a non-empty topicViews
                // implies a listing was found, but it lets listedTopic smart-cast to non-null for
                // listOf(listedTopic) below.
                topicViews.isNotEmpty() && listedTopic != null -> CleanRow(
                    title = "\u09ad\u09bf\u09a1\u09bf\u0993 \u0993 \u0985\u09cd\u09af\u09be\u09a8\u09bf\u09ae\u09c7\u09b6\u09a8",
                    subtitle = ResourceCopy.readerMoreRowM(
                        ResourceText.n(topicViews.size),
                        ResourceText.n(topicViews.count { res.done(it) }),
                    ),
                    trailing = { CleanArrow() },
                    onClick = {
                        onDismiss()
                        ResourceUi.show(ResSheet.TopicList(res.paperId, listOf(listedTopic), topicTitle(res, listedTopic), "more"))
                    },
                    testTag = "more-res",
                )
                // This branch is reached only when the topic itself has no listed views. The
                // subtitle counts come from res.done over the merged list, so 3 views with 1 done
                // pass n(3) and n(1). The sheet opened here gets the whole chapterTopics list and
                // a null title, while the topic row passes one topic and its topicTitle.
                chapterViews.isNotEmpty() -> CleanRow(
                    title = "\u098f\u0987 \u0985\u09a7\u09cd\u09af\u09be\u09df\u09c7\u09b0 \u09ad\u09bf\u09a1\u09bf\u0993 \u0993 \u0985\u09cd\u09af\u09be\u09a8\u09bf\u09ae\u09c7\u09b6\u09a8",
                    subtitle = ResourceCopy.readerMoreRowMCh(
                        ResourceText.n(chapterViews.size),
                        ResourceText.n(chapterViews.count { res.done(it) }),
                    ),
                    trailing = { CleanArrow() },
                    onClick = {
                        onDismiss()
                        ResourceUi.show(ResSheet.TopicList(res.paperId, chapterTopics, null, "more"))
                    },
                    testTag = "more-res",
                )
                else -> {}
            }
        }
        // onOtherBooks is passed straight as onClick, so this row does not call onDismiss itself.
        // Any dismissal is up to that callback.
        if (onOtherBooks != null) {
            CleanRow(
                title = "\u098f\u0987 \u0985\u0982\u09b6 \u0985\u09a8\u09cd\u09af \u09ac\u0987\u09df\u09c7",
                subtitle = "\u098f\u0995\u0987 \u099f\u09aa\u09bf\u0995 \u0985\u09a8\u09cd\u09af \u09b2\u09c7\u0996\u0995\u09c7\u09b0 \u09ac\u0987\u09df\u09c7",
                trailing = { CleanArrow() },
                onClick = onOtherBooks,
                testTag = "more-other-books",
            )
        }

        // Ask: an availability line, when there is one, replaces the default
        // subtitle.
        val aiLine = AskAvailabilityRules.line(ai)
        // The Ask sheet opens with a null first argument and the current topicId, which may be
        // null. The history row below opens the same ReaderSheet.Ask type with history = true.
        CleanRow(
            title = "\u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u0995\u09b0\u09cb",
            subtitle = aiLine ?: "AI \u0989\u09a4\u09cd\u09a4\u09b0 \u09a6\u09c7\u09ac\u09c7",
            trailing = { CleanArrow() },
            onClick = { onPick(ReaderSheet.Ask(null, topicId)) },
            testTag = "more-ask",
        )
        // Earlier Ask threads.
        CleanRow(
            title = "\u0986\u0997\u09c7\u09b0 \u0986\u09b2\u09be\u09aa",
            subtitle = if (alaps > 0) AskThreadCopy.alaps(alaps) else "\u098f\u0996\u09a8\u09cb \u0995\u09bf\u099b\u09c1 \u09a8\u09c7\u0987",
            trailing = { CleanArrow() },
            onClick = { onPick(ReaderSheet.Ask(null, topicId, history = true)) },
            testTag = "more-ask-history",
        )

        // Heat toggle: marks lines where others have asked questions.
        if (gate) {
            // Toggling writes the new value through ReaderHeat.set and announces it with
            // state.say. The Switch reads heatOn, not this write, so it shows the new position
            // only once the caller passes an updated heatOn.
            val onToggle: (Boolean) -> Unit = { on ->
                ReaderHeat.set(context, on)
                state.say(
                    if (on) "\u099a\u09be\u09b2\u09c1 \u09b9\u09b2\u09cb \u00b7 \u09a6\u09be\u0997 \u09a6\u09c7\u0993\u09df\u09be \u09b2\u09be\u0987\u09a8\u09c7 \u099a\u09be\u09aa\u09b2\u09c7 \u09a6\u09c7\u0996\u09ac\u09c7 \u0985\u09a8\u09cd\u09af\u09b0\u09be \u0995\u09c0 \u099c\u09bf\u099c\u09cd\u099e\u09c7\u09b8 \u0995\u09b0\u09c7\u099b\u09c7"
                    else "\u09ac\u09a8\u09cd\u09a7 \u09b9\u09b2\u09cb \u00b7 \u09b2\u09be\u0987\u09a8\u09c7\u09b0 \u09a8\u09bf\u099a\u09c7 \u0986\u09b0 \u09a6\u09be\u0997 \u09a6\u09c7\u0996\u09be\u09ac\u09c7 \u09a8\u09be"
                )
            }
            // The subtitle is chosen in order. asked == false wins even when heatOn is true. A
            // null or true asked falls through to the heatOn check, so asked = null with heatOn =
            // true picks the second string.
            val copy = if (asked == false) "\u098f\u0987 \u0985\u09a7\u09cd\u09af\u09be\u09df\u09c7 \u098f\u0996\u09a8\u09cb \u0995\u09c7\u0989 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u0995\u09b0\u09c7\u09a8\u09bf"
            else if (heatOn) "\u099a\u09be\u09b2\u09c1 \u00b7 \u09ab\u09cb\u0981\u099f\u09be-\u09a6\u09be\u0997: \u0985\u09a8\u09cd\u09af\u09b0\u09be \u099c\u09bf\u099c\u09cd\u099e\u09c7\u09b8 \u0995\u09b0\u09c7\u099b\u09c7, \u099f\u09be\u09a8\u09be \u09a6\u09be\u0997: \u09b8\u09ac\u099a\u09c7\u09df\u09c7 \u09ac\u09c7\u09b6\u09bf"
            else "\u09ac\u09a8\u09cd\u09a7 \u00b7 \u099a\u09be\u09b2\u09c1 \u0995\u09b0\u09b2\u09c7 \u09b2\u09be\u0987\u09a8\u09c7\u09b0 \u09a8\u09bf\u099a\u09c7 \u09b9\u09be\u09b2\u0995\u09be \u09a6\u09be\u0997"
            // The row has no onClick, so only the Switch in trailing changes the setting.
            CleanRow(
                title = "\u0985\u09a8\u09cd\u09af\u09b0\u09be \u0995\u09cb\u09a5\u09be\u09df \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u0995\u09b0\u09c7\u099b\u09c7",
                subtitle = copy,
                testTag = "more-heat",
                trailing = { Switch(checked = heatOn, onCheckedChange = onToggle) },
            )
        }

        // Book switching goes through onPick like search and bookmarks, so onDismiss is not called
        // here.
        CleanRow(
            title = "\u09ac\u0987 \u09ac\u09be \u09b8\u0982\u09b8\u09cd\u0995\u09b0\u09a3 \u09ac\u09a6\u09b2\u09be\u0993",
            subtitle = "\u098f\u0987 \u09aa\u09a4\u09cd\u09b0\u09c7\u09b0 \u0985\u09a8\u09cd\u09af \u09ac\u0987 \u09ac\u09be \u0985\u09a8\u09cd\u09af \u09b8\u0982\u09b8\u09cd\u0995\u09b0\u09a3\u09c7 \u09aa\u09dc\u09cb",
            trailing = { CleanArrow() },
            onClick = { onPick(ReaderSheet.Books) },
            testTag = "more-books",
        )
    }

    // Text size, applied to every book.
    Column {
        CleanLabel("\u09b2\u09c7\u0996\u09be\u09b0 \u09ae\u09be\u09aa")
        // Options and selection both follow BookTextSize.entries order. Because size is a
        // BookTextSize, indexOf always finds it, and the selected index i maps back through
        // entries[i] before it is stored.
        CleanSegment(
            options = com.ixdevia.student.spike.app.BookTextSize.entries.map { it.label },
            selected = com.ixdevia.student.spike.app.BookTextSize.entries.indexOf(size),
            onSelect = { BookTextSizes.set(context, com.ixdevia.student.spike.app.BookTextSize.entries[it]) },
            testTag = "more-text-size",
        )
    }

    // Resource marks on the page; only shown once the scope has views.
    res?.let { rs ->
        if (rs.views.isNotEmpty()) Column {
            CleanLabel("\u09ac\u0987\u09df\u09c7 \u099a\u09bf\u09b9\u09cd\u09a8")
            // The code relies on this list having one label per ResMarks entry, in entries order.
            // The selected index comes from indexOf on rs.settings.marks, and onSelect turns index
            // i back into ResMarks.entries[i].
            CleanSegment(
                options = listOf(
                    "\u09b8\u09ac",
                    "\u09b6\u09c1\u09a7\u09c1 \u09b6\u09c1\u09b0\u09c1\u09a4\u09c7",
                    "\u09b2\u09c1\u0995\u09be\u0993",
                ),
                selected = ResMarks.entries.indexOf(rs.settings.marks),
                onSelect = { i ->
                    val v = ResMarks.entries[i]
                    ResourcePrefs.setMarks(context, v)
                    when (v) {
                        // The preference is written before the branch, so every choice, ALL
                        // included, is persisted. Only OFF and START also show a confirmation
                        // through state.say.
                        ResMarks.OFF -> state.say("\u099a\u09bf\u09b9\u09cd\u09a8 \u09b2\u09c1\u0995\u09be\u09a8\u09cb \u09b9\u09b2\u09cb \u00b7 \u0986\u09b0\u09cb \u203a \u09ad\u09bf\u09a1\u09bf\u0993 \u0993 \u0985\u09cd\u09af\u09be\u09a8\u09bf\u09ae\u09c7\u09b6\u09a8 \u09a5\u09c7\u0995\u09c7 \u0996\u09cb\u09b2\u09be \u09af\u09be\u09ac\u09c7")
                        ResMarks.START -> state.say("\u09b6\u09c1\u09a7\u09c1 \u099f\u09aa\u09bf\u0995\u09c7\u09b0 \u09b6\u09c1\u09b0\u09c1\u09a4\u09c7 \u09a6\u09c7\u0996\u09be\u09ac\u09c7")
                        ResMarks.ALL -> Unit
                    }
                },
                testTag = "more-res-marks",
            )
        }
    }
}
