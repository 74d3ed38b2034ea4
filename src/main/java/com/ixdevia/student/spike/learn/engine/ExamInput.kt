package com.ixdevia.student.spike.learn.engine

/**
 * Sealed, so a when over ExamInput can be exhaustive without an else branch; adding a new case
 * makes every such when fail to compile.
 */
sealed interface ExamInput {
    data class Select(val optionId: String) : ExamInput
    data class Answer(val confidence: Confidence) : ExamInput
    /** Submits a CQ attempt; [confidence] may be null. */
    data class CqAttemptSubmit(val confidence: Confidence?) : ExamInput
    /** Marks for one CQ part. */
    data class CqPartMarks(val part: String, val marks: Int) : ExamInput
    data object CqAttemptDone : ExamInput
    data object CqFinish : ExamInput
    data object Skip : ExamInput
    data class Flag(val on: Boolean) : ExamInput
    data class Goto(val index: Int) : ExamInput
    data object Submit : ExamInput
    data object Timeout : ExamInput
}
