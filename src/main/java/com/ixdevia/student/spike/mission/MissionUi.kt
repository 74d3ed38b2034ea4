package com.ixdevia.student.spike.mission

import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.engine.CellState
import com.ixdevia.student.spike.ui.board.BoardCellState

/** Pure engine→Mission mappers; Compose glue lives in MissionState. */
object MissionUi {
    /**
     * The when has no else branch, so a new CellState value will not compile here until it is
     * mapped.
     */
    fun cellState(s: CellState?): BoardCellState = when (s) {
        CellState.SCRATCH -> BoardCellState.Scratch
        CellState.REOPENED -> BoardCellState.Reopened
        CellState.CLOSED -> BoardCellState.Closed
        // A null state is drawn the same way as EMPTY.
        CellState.EMPTY, null -> BoardCellState.Empty
    }

    /**
     * The celebration is due once per topic: the topic has been sealed, its ceremony hasn't been
     * shown yet, and the learner is on that topic's own board.
     */
    fun ceremonyDue(
        sealedOnce: Boolean,
        topicId: String,
        shownCeremonies: Set<String>,
        current: Route,
    ): Boolean = sealedOnce &&
        topicId !in shownCeremonies &&
        (current as? Route.TopicBoard)?.topicId == topicId
}
