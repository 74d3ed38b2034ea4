package com.ixdevia.student.spike.exam

import androidx.compose.runtime.Composable

import com.ixdevia.student.spike.app.Navigator

/** Entry point of the exam tab. */
@Composable
fun ExamEntry(nav: Navigator) {
    // Hands the same navigator straight to ExamTabScreen without adding anything.
    ExamTabScreen(nav)
}
