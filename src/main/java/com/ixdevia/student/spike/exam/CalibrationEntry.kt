/*
 * Hands navigation straight to the calibration screen and adds nothing of its own.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.app.Navigator

/**
 * Nav-host entry for the calibration screen.
 */
@Composable
fun CalibrationEntry(nav: Navigator) {
    CalibrationScreen(nav)
}
