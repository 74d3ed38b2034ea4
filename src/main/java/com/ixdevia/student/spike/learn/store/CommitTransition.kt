package com.ixdevia.student.spike.learn.store

import com.ixdevia.student.spike.learn.engine.LearningEvent
import com.ixdevia.student.spike.learn.engine.SessionSlot
import com.ixdevia.student.spike.learn.engine.SessionView
import com.ixdevia.student.spike.learn.engine.Transition

/**
 * Persist one reducer transition: append its events, then save or clear
 * the session pointer for [slot].
 */
suspend fun commitTransition(
    transition: Transition,
    repository: LearningRepository,
    slot: SessionSlot,
) {
    // Summary and PackMissing both end the session, so either one clears the saved pointer instead
    // of keeping it.
    val done = transition.view is SessionView.Summary ||
        transition.view is SessionView.PackMissing
    // The save is passed as a block, so the repository controls when it runs relative to the
    // append.
    repository.appendThenSave(transition.events) {
        commitSave(repository, slot, done, transition)
    }
}
