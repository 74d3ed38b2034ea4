/*
 * Immutable holder pairing display text and an XP count with an optional next topic.
 */
package com.ixdevia.student.spike.mission

import com.ixdevia.student.spike.learn.course.CourseTopic

data class SealUi(val title: String, val why: String, val xp: Int, val day: String?, val next: CourseTopic?, val nextLabel: String?)
