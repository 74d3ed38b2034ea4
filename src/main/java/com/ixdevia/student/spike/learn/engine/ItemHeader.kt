/*
 * Header values for one item; the late fields default to null and repeat to false when omitted.
 */
package com.ixdevia.student.spike.learn.engine

data class ItemHeader(
    val modeLabel: String,
    val planned: Int,
    val done: Int,
    val current: Int,
    val inserted: Int,
    val review: ReviewTag,
    val topicId: String?,
    val patternId: String?,
    val lateLeft: Int? = null,
    val lateMinutes: Int? = null,
    val repeat: Boolean = false,
)
