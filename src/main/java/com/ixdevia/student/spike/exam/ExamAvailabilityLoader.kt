package com.ixdevia.student.spike.exam

import com.ixdevia.student.spike.learn.engine.ExamAvailability
import com.ixdevia.student.spike.learn.engine.ExamFormat
import com.ixdevia.student.spike.learn.store.LearningRepository

/** Per-format exam availability; empty when loading fails. */
suspend fun loadExamAvailability(repository: LearningRepository, topics: List<String>): Map<ExamFormat, ExamAvailability> =
    runCatching { repository.examDriver().availability(topics).associateBy { it.format } }
        .getOrDefault(emptyMap())
