package com.ixdevia.student.spike.learn.engine

import java.time.ZoneId

/** The default clock: the device's own time and zone. */
object SystemLearningClock : LearningClock {
    /**
     * Epoch millis, the form StudyTime's `at`/`now` parameters take.
     */
    override fun now(): Long = System.currentTimeMillis()
    /**
     * Read on every call, so a change to the device zone takes effect at once.
     */
    override fun zone(): ZoneId = ZoneId.systemDefault()
}
