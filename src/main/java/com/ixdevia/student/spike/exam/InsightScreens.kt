/*
 * Two screens hand ExamDataGate a title, a back action popping the navigator, a list skeleton, a
 * test tag and labels; its repo and s feed the book content.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.ui.state.SkeletonKind

// ── Calibration + readiness screens ─────────────────────────────────────────
@Composable
fun CalibrationScreen(nav: Navigator) {
  // Keyed on nav, so the same lambda survives recompositions until the navigator changes.
  val back: () -> Unit = remember(nav) { { nav.pop() } }
  ExamDataGate("আত্মবিশ্বাসের হিসাব", back, SkeletonKind.List, "exam-calibration", listOf("পরীক্ষা")) {
    repo, s -> BookCalibrationContent(nav, repo, s)
  }
}

@Composable
fun ReadinessScreen(nav: Navigator) {
  val back: () -> Unit = remember(nav) { { nav.pop() } }
  ExamDataGate("কতটা তৈরি", back, SkeletonKind.List, "exam-readiness", listOf("পরীক্ষা")) {
    repo, s -> BookReadinessContent(nav, repo, s)
  }
}
