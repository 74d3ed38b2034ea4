package com.ixdevia.student.spike.ui

/** Milestone message shown to the student, with optional pattern details. */
data class MilestoneUi(
    val text: String,
    val tone: MilestoneTone,
    val celebrate: Boolean,
    val patternId: String? = null,
    val title: String? = null,
    val detail: String? = null,
    val xp: String? = null,
)
