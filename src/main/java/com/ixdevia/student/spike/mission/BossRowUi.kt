/*
 * Display data for a boss row; startLabel may be null.
 */
package com.ixdevia.student.spike.mission

data class BossRowUi(
    val meta: String,
    val open: Boolean,
    val startLabel: String?,
)
