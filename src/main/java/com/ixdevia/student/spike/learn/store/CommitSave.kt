package com.ixdevia.student.spike.learn.store

import com.ixdevia.student.spike.learn.engine.SessionSlot
import com.ixdevia.student.spike.learn.engine.SessionState
import com.ixdevia.student.spike.learn.engine.Transition

/** Persist the session pointer for one slot after a commit. */
internal suspend fun commitSave(
    repository: LearningRepository,
    slot: SessionSlot,
    done: Boolean,
    transition: Transition,
) = repository.sessions.save(
    slot,
    // A finished session clears its saved pointer.
    if (done) null else transition.state,
)
