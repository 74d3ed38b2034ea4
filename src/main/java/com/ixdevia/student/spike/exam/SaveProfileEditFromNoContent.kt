/*
 * Forwards the profile transform to updateProfile unchanged, just as saveProfileEdit does, and
 * returns its result.
 */
package com.ixdevia.student.spike.exam

import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.Profile

internal suspend fun saveProfileEditFromNoContent(repo: LearningRepository, edit: (Profile) -> Profile) =
  repo.updateProfile(edit)
