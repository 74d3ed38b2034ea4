/*
 * Draws ExamIcons.gauge, not a BlIcons glyph, through the shared ExamLeadIcon wrapper.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.ui.clean.ExamIcons
import com.ixdevia.student.spike.ui.clean.ExamLeadIcon

@Composable
fun ExamTabGaugeIcon() = ExamLeadIcon(ExamIcons.gauge)
