/*
 * Holds the immutable state the session screen renders: the engine view, phase, labels, book data
 * and flags. Every field but view has a default. Its only behaviour, boardOf, builds a book board
 * only when both a snapshot and a course are present.
 */
package com.ixdevia.student.spike.session

import com.ixdevia.student.spike.learn.course.Course
import com.ixdevia.student.spike.learn.engine.BoardSnapshot
import com.ixdevia.student.spike.learn.engine.ItemHeader
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.engine.SessionView
import com.ixdevia.student.spike.ui.board.BoardUi

/**
 * As a data class it is updated through copy, and equality compares every field, including view
 * and request.
 */
data class SessionScreenModel(
    val view: SessionView?,
    val phase: SessionPhase = SessionPhase.Ready,
    val modeLabel: String = "অনুশীলন",
    val header: ItemHeader? = null,
    val resumed: Boolean = false,
    val titles: Map<String, String> = emptyMap(),
    val haptics: Boolean = true,
    val bossFollowUp: BossFollowUp = BossFollowUp.Standalone,
    val bookMode: Boolean = false,
    val course: Course? = null,
    val hints: List<BookHintUi> = emptyList(),
    val bookLinks: Boolean = false,
    val lateWindow: Boolean = false,
    val request: SessionRequest? = null,
    val bar: SessionBar = SessionBar.Empty,
    val aiOnline: Boolean = false,
    val nextTopic: Boolean = false,
    val board: Boolean = false,
) {
    /** The board of [snapshot] in the course's words, or null outside book mode. */
    fun boardOf(snapshot: BoardSnapshot?): BoardUi? =
        if (snapshot != null && course != null) BookBoards.fromSnapshot(snapshot, course) else null
}
