package com.ixdevia.student.spike.session

/** Everything one feedback panel needs to render. */
data class FeedbackPanelUi(
    val tone: PanelTone,
    val title: String,
    val meta: String?,
    val xp: Int,
    val spoken: String,
    val right: Boolean,
    val celebrate: Boolean = false,
)
