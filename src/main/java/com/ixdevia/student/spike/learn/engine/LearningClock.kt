/*
 * Supplies the current time as a Long and a time zone.
 */
package com.ixdevia.student.spike.learn.engine

import java.time.ZoneId

interface LearningClock {
    fun now(): Long
    fun zone(): ZoneId
}
