package com.ixdevia.student.spike.mission

import androidx.compose.runtime.Composable

import com.ixdevia.student.spike.app.Navigator

/**
 * The seal ceremony as a navigator screen.
 */
@Composable
fun SealCeremonyEntry(nav: Navigator, topicId: String) {
    // This only adapts the screen to the navigator's entry call and adds no behaviour.
    SealCeremonyScreen(nav = nav, topicId = topicId)
}
