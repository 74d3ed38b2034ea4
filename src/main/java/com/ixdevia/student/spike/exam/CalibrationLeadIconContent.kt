/*
 * Draws the calibration hero's lead icon, BlIcons.x tinted with the theme's roseInk colour,
 * through the shared ExamLeadIcon composable.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.runtime.Composable

import com.ixdevia.student.spike.ui.clean.ExamLeadIcon
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.BlColors

/** Hero lead icon, tinted `roseInk`. */
@Composable
internal fun CalibrationLeadIconContent(colors: BlColors) {
    ExamLeadIcon(icon = BlIcons.x, tint = colors.roseInk)
}
