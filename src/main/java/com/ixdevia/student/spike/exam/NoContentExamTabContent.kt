package com.ixdevia.student.spike.exam

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.config.Goal
import com.ixdevia.student.spike.learn.config.ProductConfig
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.ui.clean.ExamIcons
import com.ixdevia.student.spike.ui.clean.ExamLeadIcon
import com.ixdevia.student.spike.ui.clean.ExamMeta
import com.ixdevia.student.spike.ui.clean.ExamRow

/**
 * The Exam tab body when there is no quizzable content: the goal link (which
 * opens the goal sheet), a hint, and the Question Bank entry.
 */
@Composable
internal fun ColumnScope.NoContentExamTabContent(
  config: ProductConfig,
  snapshot: LearningSnapshot,
  goal: Goal,
  onGoal: () -> Unit,
  nav: Navigator,
) {
  // The click only calls onGoal; showing the sheet is left to the caller.
  GoalLink(ExamGoals.label(config, snapshot.profile, goal)) {
    onGoal()
  }
  // Tests look for this tag to detect the no-content state.
  ExamMeta("অধ্যায় এলে পরীক্ষা দেওয়া যাবে", Modifier.testTag("exam-no-content"))
  Group {}
  // The Question Bank stays reachable without chapters; divider is off because this is the last
  // row.
  ExamRow(
    title = "প্রশ্ন ব্যাংক",
    sub = "বইয়ের ছাপা প্রশ্ন · বোর্ড, সাল, ধরন দিয়ে বাছো",
    lead = { ExamLeadIcon(ExamIcons.archive) },
    onClick = { nav.push(Route.QuestionBank(null)) },
    showDivider = false,
    tag = "exam-bank-tile",
  )
}
