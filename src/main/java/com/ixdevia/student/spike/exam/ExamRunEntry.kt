package com.ixdevia.student.spike.exam

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.app.Navigator

/** Entry point for running an exam; shows [ExamRunScreen] for `examId`. */
@Composable
fun ExamRunEntry(
    nav: Navigator,
    examId: String,
) {
    // Passes examId through unchanged, so an empty or unknown id is handled by the run screen.
    ExamRunScreen(nav, examId)
}
