package com.ixdevia.student.spike.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * In-memory holder for onboarding step data (subjects, picks) that must
 * survive step recomposition. Cleared when onboarding finishes.
 */
object OnboardingDraft {
    /**
     * Null means the step has not set this yet, unlike an empty selection.
     */
    var subjects: Set<String>? by mutableStateOf(null)
    var picks: Map<String, String>? by mutableStateOf(null)

    fun clear() {
        subjects = null
        picks = null
    }
}
