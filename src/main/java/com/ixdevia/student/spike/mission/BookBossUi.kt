/*
 * Boss row data: availability, passed flag and one or two text lines.
 */
package com.ixdevia.student.spike.mission

import com.ixdevia.student.spike.learn.engine.BossAvailability

data class BookBossUi(
    val availability: BossAvailability,
    val passed: Boolean,
    val line: String,
    val second: String?,
)
