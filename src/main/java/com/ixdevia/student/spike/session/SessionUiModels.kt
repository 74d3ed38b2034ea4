/*
 * Converts engine values to screen models and back, and builds the fixed labels and identity keys
 * the session screen compares. Confidence goes from the UI to the engine; cell states and
 * milestones go the other way.
 */
package com.ixdevia.student.spike.session

import com.ixdevia.student.spike.learn.course.Ring
import com.ixdevia.student.spike.learn.engine.CELEBRATED
import com.ixdevia.student.spike.learn.engine.CellState
import com.ixdevia.student.spike.learn.engine.Confidence
import com.ixdevia.student.spike.learn.engine.EngineCopy
import com.ixdevia.student.spike.learn.engine.FeedbackAction
import com.ixdevia.student.spike.learn.engine.Milestone
import com.ixdevia.student.spike.learn.engine.MilestoneKind
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.engine.SessionView
import com.ixdevia.student.spike.ui.ConfidenceChoice
import com.ixdevia.student.spike.ui.MilestoneTone
import com.ixdevia.student.spike.ui.MilestoneUi
import com.ixdevia.student.spike.ui.board.BoardCellState

/**
 * Any choice other than Sure maps to GUESS, not only an explicit guess.
 */
fun ConfidenceChoice.toEngine(): Confidence =
    if (this == ConfidenceChoice.Sure) Confidence.SURE else Confidence.GUESS

fun CellState.toBoard(): BoardCellState = when (this) {
    CellState.EMPTY -> BoardCellState.Empty
    CellState.SCRATCH -> BoardCellState.Scratch
    CellState.CLOSED -> BoardCellState.Closed
    CellState.REOPENED -> BoardCellState.Reopened
}

fun Milestone.toUi(
    titles: Map<String, String>,
    withXp: Boolean = true,
): MilestoneUi {
    // With withXp false the text is built from a copy whose xp is zero; kind and patternId stay
    // unchanged.
    val m = if (withXp) this else copy(xp = 0)
    return MilestoneUi(
        text = EngineCopy.milestone(m, patternId?.let(titles::get)),
        tone = when (kind) {
            // Only these two kinds get amber; every other kind falls through to emerald.
            MilestoneKind.TRAP_CAUGHT -> MilestoneTone.Amber
            MilestoneKind.CELL_REOPENED -> MilestoneTone.Amber
            else -> MilestoneTone.Emerald
        },
        celebrate = kind in CELEBRATED,
        patternId = patternId,
    )
}

fun FeedbackAction.label(): String = when (this) {
    is FeedbackAction.Next -> label
    FeedbackAction.SolutionNext -> "পরের লাইন"
    is FeedbackAction.OpenTeaching -> if (installed) "বইয়ে যেখানে শেখানো আছে" else "এই বই ফোনে নেই · নামাও"
    is FeedbackAction.ReadTopic -> "এই টপিক বইয়ে পড়ো"
    is FeedbackAction.OtherBooks -> "অন্য বইয়ে"
    is FeedbackAction.ReportAnswer -> "উত্তর ভুল মনে হচ্ছে?"
    FeedbackAction.ExampleTryNow -> "এবার নিজে করো"
}

/**
 * A negative or too-large index falls back to the letter of Ring.GHA instead of throwing.
 */
internal fun partLetter(index: Int): String =
    Ring.entries.getOrElse(index) {
        Ring.GHA
    }.letter

/**
 * Content identity for retained drafts.
 */
internal fun draftKey(view: SessionView?): String = when (view) {
    is SessionView.Question -> "q|${view.header.done}|${view.header.current}|${view.header.inserted}|${view.header.patternId}|${SessionCards.freshKey(view.cardJson)}"
    is SessionView.SelfCheck -> "${selfCheckKey(view)}|${view.bossPart}|${view.stage}"
    // A null view has a fixed key, and any other view type is keyed by its class name alone.
    null -> "none"
    else -> view::class.java.simpleName
}

/** Equal requests, or quick checks on the same chapter and section. */
internal fun sameSession(saved: SessionRequest, wanted: SessionRequest): Boolean {
    if (saved == wanted) return true
    // Quick checks match on chapter and section only, so other fields may differ.
    return saved is SessionRequest.QuickCheck && wanted is SessionRequest.QuickCheck &&
        saved.chapterId == wanted.chapterId && saved.sectionId == wanted.sectionId
}
