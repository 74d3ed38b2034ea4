package com.ixdevia.student.spike.map

/**
 * The single action the Map surfaces. It carries a typed [com.ixdevia.student.spike.learn.engine.SessionRequest], so the
 * Map navigates and the engine decides.
 */
internal sealed interface MapHeroAction {
    /** Enter guided reading. */
    data object Read : MapHeroAction

    /** Practice on a topic, routed to [com.ixdevia.student.spike.learn.engine.SessionRequest.Mission], or to
     *  [com.ixdevia.student.spike.learn.engine.SessionRequest.Practice] when [wait] is set. */
    data class Practice(
        val topicId: String,
        val read: Boolean = false,
        val boss: Boolean = false,
        /** Routes to [com.ixdevia.student.spike.learn.engine.SessionRequest.Practice] rather than
         *  [com.ixdevia.student.spike.learn.engine.SessionRequest.Mission]. */
        val wait: Boolean = false,
    ) : MapHeroAction {
        /** The request this action carries. */
        val request: com.ixdevia.student.spike.learn.engine.SessionRequest
            get() = if (wait) {
                // Only topicId reaches the request, so read and boss never change which request is
                // built.
                com.ixdevia.student.spike.learn.engine.SessionRequest.Practice(topicId)
            } else {
                // Mission is the default whenever wait is false.
                com.ixdevia.student.spike.learn.engine.SessionRequest.Mission(topicId)
            }
    }

    /** A due review, carrying its review request. */
    data class Review(val request: com.ixdevia.student.spike.learn.engine.SessionRequest.Review) : MapHeroAction

    /** Points the student to exams. */
    data object Exam : MapHeroAction
}
