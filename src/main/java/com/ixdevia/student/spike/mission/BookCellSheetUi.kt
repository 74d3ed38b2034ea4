/*
 * Bundles everything one book cell's sheet displays: identifiers, labels, optional text lines,
 * attempt chips, examples, an optional practice request and state flags. Its texts property
 * flattens every displayed string into one list, skipping null fields, formatting poolCount
 * through BookBoardCopy.poolTag, adding the state's legend, then appending notes, excluded lines,
 * both strings of each attempt chip and each example label.
 */
package com.ixdevia.student.spike.mission

import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.ui.board.BoardCellState

/**
 * A null text field adds nothing to texts; poolCount defaults to null, so callers that omit it get
 * no pool tag there.
 */
data class BookCellSheetUi(
    val cellId: String,
    val topicId: String,
    val subtopicId: String,
    val title: String,
    val ringLabel: String,
    val kind: BookSheetKind,
    val state: BoardCellState,
    val explanation: String?,
    val poolLine: String?,
    val freshLine: String?,
    val notes: List<String>,
    val excludedHead: String?,
    val excludedLines: List<String>,
    val attempts: List<AttemptChip>,
    val examplesTitle: String?,
    val examples: List<BookExampleUi>,
    val practice: SessionRequest?,
    val practiceLabel: String?,
    val selfChecked: Boolean,
    val unreviewed: Boolean,
    val due: Boolean,
    val syllabusExcluded: Boolean,
    val shortOnly: Boolean,
    val poolCount: Int? = null,
) {
    /** Every text the sheet shows, including attempt chips and example labels. */
    val texts: List<String>
        get() = listOfNotNull(
            title, ringLabel, explanation, poolLine, freshLine,
            excludedHead, examplesTitle, practiceLabel,
            poolCount?.let { BookBoardCopy.poolTag(it) }, state.legend,
        ) + notes + excludedLines +
            attempts.flatMap { listOf(it.text, it.spoken) } +
            examples.map { it.label }
}
