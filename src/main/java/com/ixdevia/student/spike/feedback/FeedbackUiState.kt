/*
 * Keeps the one pending launch of the feedback sheet as observable state. open and history each
 * replace it with a new launch, and close clears it, which shuts the sheet.
 */
package com.ixdevia.student.spike.feedback

import android.view.Window
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * What the feedback sheet shows: [launch] holds the pending launch, or null while the sheet is
 * closed. Each open or history call is a new launch with its own nonce.
 */
object FeedbackUi {
    /**
     * Only this object writes the value; readers observe it through the read-only launch view.
     */
    private val current = MutableStateFlow<FeedbackLaunch?>(null)
    val launch: StateFlow<FeedbackLaunch?> = current.asStateFlow()

    /** Opens the form about [where]; [window] is the one to capture a screenshot from. */
    fun open(where: FeedbackContext, window: Window? = null) {
        current.value = FeedbackLaunch(where, history = false, window = window)
    }

    /** Opens the list of feedback already sent. */
    fun history(where: FeedbackContext) {
        current.value = FeedbackLaunch(where, history = true)
    }

    fun close() {
        current.value = null
    }
}
