/*
 * Exposes LearningRepository.derivedWith as a function value that takes an event list and returns
 * Derived.
 */
package com.ixdevia.student.spike.learn.store

import com.ixdevia.student.spike.learn.engine.Derived
import com.ixdevia.student.spike.learn.engine.LearningEvent

/** Adapts [LearningRepository.derivedWith] for the exam driver. */
class ExamDriver(private val repository: LearningRepository) :
    (List<LearningEvent>) -> Derived {
    /**
     * Holds no state beyond the repository reference; each call passes the events straight
     * through.
     */
    override fun invoke(events: List<LearningEvent>): Derived =
        repository.derivedWith(events)
}
