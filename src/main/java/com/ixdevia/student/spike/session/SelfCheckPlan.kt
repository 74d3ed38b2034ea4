package com.ixdevia.student.spike.session

import com.ixdevia.student.spike.learn.engine.SelfCheckStage

/** Everything the self-check block needs. */
data class SelfCheckPlan(
    val stage: SelfCheckStage,
    val boss: Boolean,
    val partLetter: String?,
    val skipped: Boolean,
    val instruction: String?,
    val skipLabel: String,
    val showConfidence: Boolean,
    val confidenceAction: String,
    val showMarks: Boolean,
    val markGroup: String,
    val markGroupShort: String,
    val saidBefore: String?,
    val showNext: Boolean,
    val hintLabel: String?,
)
