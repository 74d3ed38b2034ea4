package com.ixdevia.student.spike.exam

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.app.Navigator

/**
 * Nav-host entry for the readiness screen.
 */
@Composable
fun ReadinessEntry(nav: Navigator) {
    // Passes the navigator through unchanged; this entry adds no state or layout.
    ReadinessScreen(nav)
}
