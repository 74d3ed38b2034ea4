/*
 * Turns course data and engine board snapshots into the screen's board model. The ring and label
 * mappers translate course enums one-to-one into board enums. The "title · ring label" headline is
 * built the same way by cellTitle, titles and fromSnapshot. fromSnapshot resolves the topic and
 * each snapshot cell against the course, so anything the course lacks is dropped or yields null.
 */
package com.ixdevia.student.spike.session

import com.ixdevia.student.spike.learn.course.Course
import com.ixdevia.student.spike.learn.course.CourseCellLabel
import com.ixdevia.student.spike.learn.course.CourseRing
import com.ixdevia.student.spike.learn.engine.BoardSnapshot
import com.ixdevia.student.spike.learn.engine.CellState
import com.ixdevia.student.spike.ui.board.BoardCell
import com.ixdevia.student.spike.ui.board.BoardCellLabel
import com.ixdevia.student.spike.ui.board.BoardRing
import com.ixdevia.student.spike.ui.board.BoardUi

object BookBoards {

    fun ring(r: CourseRing): BoardRing = when (r) {
        CourseRing.MCQ -> BoardRing.Mcq
        CourseRing.KA_KHA -> BoardRing.KaKha
        CourseRing.GA_WRITTEN -> BoardRing.GaWritten
        CourseRing.GHA_PART -> BoardRing.GhaPart
    }

    private fun label(l: CourseCellLabel): BoardCellLabel = when (l) {
        CourseCellLabel.CLOSABLE -> BoardCellLabel.Closable
        CourseCellLabel.THIN -> BoardCellLabel.Thin
        CourseCellLabel.NONE -> BoardCellLabel.NoQuestions
    }

    /** One cell's headline, title and ring label, from the course data alone. */
    fun cellTitle(course: Course, cellId: String): String? {
        // An id the course does not know gives null rather than a partial headline; otherwise a
        // cell titled "X" on the MCQ ring reads "X · " followed by BoardRing.Mcq's label.
        val cell = course.cell(cellId) ?: return null
        return "${cell.title} · ${ring(cell.ring).label}"
    }

    /** Every cell's headline across the course, keyed by cell id. */
    fun titles(course: Course): Map<String, String> =
        course.topicsInOrder
            .flatMap { it.cells }
            .associate { it.cellId to "${it.title} · ${ring(it.ring).label}" }

    /**
     * Build the board for [s] out of [course], or null when the topic is unknown. The title and
     * ring label are joined in here.
     */
    fun fromSnapshot(s: BoardSnapshot, course: Course): BoardUi? {
        val topic = course.topic(s.topicId) ?: return null
        // Snapshot cells whose pattern id has no course cell are silently skipped, so the board
        // can hold fewer cells than the snapshot.
        val cells = s.cells.mapNotNull { ui ->
            val cell = course.cell(ui.patternId) ?: return@mapNotNull null
            // selfChecked is true only when the course marks the cell self-graded and the snapshot
            // state is CLOSED.
            BoardCell(
                patternId = ui.patternId,
                ring = ring(cell.ring),
                wedge = cell.wedge,
                state = ui.state.toBoard(),
                due = ui.due,
                changed = ui.changed,
                title = "${cell.title} · ${ring(cell.ring).label}",
                label = label(cell.label),
                selfChecked = cell.selfGraded && ui.state == CellState.CLOSED,
                order = ui.order,
            )
        }
        // Rings come from the topic definition, not from the surviving cells, so a ring with no
        // cells still appears.
        val rings = topic.rings.map { ring(it) }
        // wedges is the topic's subtopic count, and noQuestionCells counts the filtered list: five
        // snapshot cells with one unknown and two NONE labels give four cells and a count of 2.
        val bboard = BoardUi(
            topicId = s.topicId,
            cells = cells,
            bossPassed = s.bossPassed,
            sealed = s.sealed,
            wedges = topic.subtopics.size,
            rings = rings,
            noQuestionCells = cells.count { it.label == BoardCellLabel.NoQuestions },
        )
        return bboard
    }
}
