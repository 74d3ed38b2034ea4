/*
 * Draws BlIcons.shield through ExamLeadIcon, so callers get the shared lead-icon styling.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.ui.clean.ExamLeadIcon
import com.ixdevia.student.spike.ui.icons.BlIcons

@Composable
fun ExamSetupShieldIcon() = ExamLeadIcon(BlIcons.shield)
