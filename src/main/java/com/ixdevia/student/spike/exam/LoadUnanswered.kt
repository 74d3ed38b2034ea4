/*
 * Sets a produceState scope's value to the Int that unansweredOf computes from the repository.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.runtime.ProduceStateScope

import com.ixdevia.student.spike.learn.store.LearningRepository

internal suspend fun ProduceStateScope<Int>.loadUnanswered(repo: LearningRepository) {
  value = unansweredOf(repo)
}
