/*
 * Calls submitNow, then pushes the ExamResult route for id only if it returned true; otherwise
 * nothing navigates.
 */
package com.ixdevia.student.spike.exam

import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.store.LearningRepository

internal suspend fun submitAndOpenResult(repo: LearningRepository, nav: Navigator, id: String) {
  if (submitNow(repo)) nav.push(Route.ExamResult(id))
}
