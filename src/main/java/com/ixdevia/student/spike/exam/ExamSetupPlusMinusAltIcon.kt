/*
 * Draws BlIcons.plusMinus through ExamLeadIcon, the same glyph that ExamSetupPlusMinusIcon draws.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.ui.clean.ExamLeadIcon
import com.ixdevia.student.spike.ui.icons.BlIcons

@Composable
fun ExamSetupPlusMinusAltIcon() = ExamLeadIcon(BlIcons.plusMinus)
