/*
 * Holds the viewport size and feedback bounds as Compose state, so each write recomposes readers;
 * viewportPx starts at zero and the rest start null.
 */
package com.ixdevia.student.spike.session

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Compose-observed layout state for the session feedback area.
 */
internal class SessionUiState {
    var viewportPx by mutableIntStateOf(0)
    var feedbackTop by mutableStateOf<Int?>(null)
    var feedbackBottom by mutableStateOf<Int?>(null)
    var feedbackScrolledFor by mutableStateOf<String?>(null)
}
