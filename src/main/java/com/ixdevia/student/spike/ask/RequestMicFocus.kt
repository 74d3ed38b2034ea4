package com.ixdevia.student.spike.ask

import androidx.compose.ui.focus.FocusRequester

/** Move focus to the mic input; any failure of the request is ignored. */
internal fun requestMicFocus(focus: FocusRequester) {
    // Compose throws if the requester is not attached yet; this swallows it.
    try { focus.requestFocus() } catch (_: Throwable) {}
}
