/*
 * Lists the actions feedback can offer as a closed set, so a when over FeedbackAction must cover
 * all seven cases or use else.
 */
package com.ixdevia.student.spike.learn.engine

sealed interface FeedbackAction {
    data object ExampleTryNow : FeedbackAction
    /**
     * lineRef may be null, unlike in OpenTeaching.
     */
    data class ReadTopic(val lineRef: String?) : FeedbackAction
    data class OtherBooks(val conceptKey: String) : FeedbackAction
    data object SolutionNext : FeedbackAction
    data class Next(val label: String) : FeedbackAction
    data class OpenTeaching(val lineRef: String, val bookId: String, val installed: Boolean) : FeedbackAction
    /** Report this answer. */
    data class ReportAnswer(val targetJson: String) : FeedbackAction
}
