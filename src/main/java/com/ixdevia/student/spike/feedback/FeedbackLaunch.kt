package com.ixdevia.student.spike.feedback

import android.view.Window
import java.util.UUID

data class FeedbackLaunch(
    val where: FeedbackContext,
    val history: Boolean = false,
    val window: Window? = null,
    val nonce: String = UUID.randomUUID().toString(),
)
