package com.ixdevia.student.spike.exam

import com.ixdevia.student.spike.learn.store.LearningRepository

/** Asks the repository to refresh its data. */
internal suspend fun refreshRepository(repository: LearningRepository) { repository.refresh() }
