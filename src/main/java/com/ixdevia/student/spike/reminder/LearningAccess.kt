/*
 * Applies a profile change through the repository, reads the resulting profile back from the
 * snapshot and reschedules reminders for it.
 */
package com.ixdevia.student.spike.reminder

import android.content.Context
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.Profile

object LearningAccess {
    suspend fun updateProfile(
        context: Context,
        repository: LearningRepository,
        f: (Profile) -> Profile,
    ): Profile? {
        repository.updateProfile(f)
        val profile = repository.snapshot.value?.profile ?: return null
        // A scheduling failure is swallowed, so the already-saved profile is still returned. Null
        // is returned only when the snapshot holds no profile.
        runCatching { ReminderScheduler.schedule(context, profile) }
        return profile
    }
}
