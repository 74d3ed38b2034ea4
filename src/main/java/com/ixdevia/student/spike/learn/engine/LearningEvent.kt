/*
 * Every learning event carries an id, timestamp, day and zone string.
 */
package com.ixdevia.student.spike.learn.engine

/** 一条学习事件。 */
sealed interface LearningEvent {
    val id: String
    val at: Long
    val day: String
    val zone: String
}
