/*
 * Draws BlIcons.bookOpen through ExamLeadIcon, matching the glyph that ExamSetupBookOpenIcon
 * draws.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.ui.clean.ExamLeadIcon
import com.ixdevia.student.spike.ui.icons.BlIcons

@Composable
fun ExamTabBookOpenIcon() = ExamLeadIcon(BlIcons.bookOpen)
