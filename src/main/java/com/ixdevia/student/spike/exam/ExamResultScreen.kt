package com.ixdevia.student.spike.exam

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.ui.state.SkeletonKind

/**
 * Result screen for `examId`. Waits for the learning data via [ExamDataGate], then renders
 * [BookResultContent]. Back pops the navigator.
 */
@Composable
fun ExamResultScreen(
    nav: Navigator,
    examId: String,
) {
    // remember(nav) keeps one onBack lambda across recompositions until the navigator changes.
    val onBack: () -> Unit = remember(nav) { { nav.pop() } }
    // The result content runs only once the gate supplies repo and learning.
    ExamDataGate(
        title = "ফলাফল",
        onBack = onBack,
        skeleton = SkeletonKind.List,
        tag = "exam-result",
        crumbs = listOf("পরীক্ষা"),
    ) { repo, learning ->
        BookResultContent(nav, repo, learning, examId)
    }
}
