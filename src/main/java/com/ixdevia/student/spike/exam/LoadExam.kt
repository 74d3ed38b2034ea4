package com.ixdevia.student.spike.exam

/** Loads the exam with the given id into the model. */
private suspend fun loadExam(model: ExamRunModel, examId: String) {
    // Suspends until the model's load returns, so call it from a coroutine.
    model.load(examId)
}
