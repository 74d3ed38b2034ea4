/*
 * Lets the session side call the repository's derivedWith as a plain function from events to
 * Derived.
 */
package com.ixdevia.student.spike.learn.store

import com.ixdevia.student.spike.learn.engine.Derived
import com.ixdevia.student.spike.learn.engine.LearningEvent

/** Adapts [LearningRepository.derivedWith] for the session driver. */
class SessionDriver(private val repository: LearningRepository) :
    (List<LearningEvent>) -> Derived {
    /**
     * Forwards the events unchanged; the driver keeps nothing besides its repository.
     */
    override fun invoke(events: List<LearningEvent>): Derived =
        repository.derivedWith(events)
}
