/*
 * Either question, paper and correct counts for a goal label, or NoData.
 */
package com.ixdevia.student.spike.learn.engine

sealed interface PastQuestions {
    data class Counted(val goalLabel: String, val questions: Int, val papers: Int, val correct: Int) : PastQuestions
    data object NoData : PastQuestions
}
