/*
 * Gathers a session's commands under one sealed type, so a host can write a when over them that
 * covers every case without an else branch.
 */
package com.ixdevia.student.spike.session

import com.ixdevia.student.spike.learn.engine.FeedbackAction
import com.ixdevia.student.spike.learn.engine.SessionInput
import com.ixdevia.student.spike.ui.ConfidenceChoice
import com.ixdevia.student.spike.ui.card.PrintedTap

/**
 * Commands a session raises for whoever hosts it.
 */
sealed interface SessionCommand {
    /**
     * Data objects give each command without a payload a single instance with value equality and a
     * readable toString, so hosts can match them directly.
     */
    data object Done : SessionCommand
    data object Pause : SessionCommand
    data object Retry : SessionCommand
    data object NextTopic : SessionCommand
    data object AnotherBoss : SessionCommand
    data object OpenBoard : SessionCommand
    data object FixCells : SessionCommand
    data object Explain : SessionCommand
    data object Ask : SessionCommand
    data object OpenReader : SessionCommand
    /**
     * bookId is nullable, so a host must handle an OpenLine that names no book.
     */
    data class OpenLine(val lineRef: String, val bookId: String?) : SessionCommand
    data class OpenCell(val patternId: String) : SessionCommand
    data class Submit(val choice: ConfidenceChoice) : SessionCommand
    data class Input(val input: SessionInput) : SessionCommand
    data object ToSeal : SessionCommand
    data class Book(val action: FeedbackAction) : SessionCommand

    /** A tap on a printed card (see [PrintedTap]). */
    data class Printed(val tap: PrintedTap) : SessionCommand
}
