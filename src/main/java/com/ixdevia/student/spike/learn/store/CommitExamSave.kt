package com.ixdevia.student.spike.learn.store

import com.ixdevia.student.spike.learn.engine.ExamState
import com.ixdevia.student.spike.learn.engine.ExamTransition
import com.ixdevia.student.spike.learn.engine.ExamView

/** Persist the exam state; a submitted exam clears it. */
suspend fun commitExamSave(
    repository: LearningRepository,
    transition: ExamTransition,
) = repository.exams.save(
    if (transition.view is ExamView.Submitted) null else transition.state,
)
