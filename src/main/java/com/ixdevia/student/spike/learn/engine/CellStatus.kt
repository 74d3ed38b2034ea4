package com.ixdevia.student.spike.learn.engine

/** A cell right now: its state plus the flags used to draw it. */
data class CellStatus(
    val patternId: String,
    val state: CellState,
    val everClosed: Boolean,            // closed at least once
    val reopenCount: Int,
    /** The days counted for this cell so far. */
    val countedDays: Set<String>,
    val hole: Boolean,
    val closableToday: Boolean,         // the cell can be closed today
    val needsFresh: Boolean,
    val freshFrom: String?,
    val recentAnswers: List<AnswerEvent>,
    val review: ReviewStatus?,
    val repairDay: String?,
    val recheckDay: String?,
    val fixExamId: String?,
    val lastQualifiedDay: String?,
    val poolShrunk: Boolean = false,
    val selfChecked: Boolean = false,
    val keySupportOne: Boolean = false,
    val label: String? = null,          // the column's display name
    val recentAnswersV2: List<AnswerV2> = emptyList(),
    val syllabusExcluded: Boolean = false,
)
