package com.ixdevia.student.spike.exam

import com.ixdevia.student.spike.app.Navigator

/** Settles the model, then opens the result screen. */
private suspend fun settleAndOpenResult(model: ExamRunModel, nav: Navigator, examId: String) {
    // Settling finishes before navigation, so the result screen opens afterward.
    model.settle()
    openResult(nav, examId)
}
