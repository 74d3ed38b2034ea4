/*
 * Passes the profile transform straight to the repository's updateProfile and returns whatever
 * that call returns.
 */
package com.ixdevia.student.spike.exam

import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.Profile

internal suspend fun saveProfileEdit(repo: LearningRepository, edit: (Profile) -> Profile) =
  repo.updateProfile(edit)
