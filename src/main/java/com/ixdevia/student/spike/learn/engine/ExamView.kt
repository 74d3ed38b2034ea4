/*
 * Lists the screens an exam can show as a sealed set: running, CQ attempt, CQ printed mark and
 * submitted. A `when` over ExamView can therefore cover every case without an else branch.
 */
package com.ixdevia.student.spike.learn.engine

sealed interface ExamView {
    /**
     * allSeen is false unless the caller sets it.
     */
    data class Running(
        val header: ExamHeader,
        val cardJson: String,
        val input: InputUi,
        val tiles: List<NavTile>,
        val allSeen: Boolean = false,
    ) : ExamView

    /**
     * parts is empty unless the caller passes any.
     */
    data class CqAttempt(
        val header: ExamHeader,
        val cardJson: String,
        val practiceOnly: Boolean,
        val parts: List<CqPartUi> = emptyList(),
    ) : ExamView

    data class CqPrintedMark(
        val header: ExamHeader,
        val cardJson: String,
        val parts: List<PrintedMarkPart>,
        val total: Int,
        val max: Int,
    ) : ExamView

    data class Submitted(
        val examId: String,
        val reason: String,
    ) : ExamView
}
