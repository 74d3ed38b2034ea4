package com.ixdevia.student.spike.exam

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.app.Navigator

/** Entry point for an exam result; shows [ExamResultScreen] for `examId`. */
@Composable
fun ExamResultEntry(
    nav: Navigator,
    examId: String,
) {
    // Passes examId through unchanged, so an empty or unknown id is handled by the screen itself.
    ExamResultScreen(nav, examId)
}
