package com.ixdevia.student.spike.settings

/** Which sheet the Settings screen has open. */
internal enum class Sheet {
    TextSize,
    Time,
    Goal,
    ExamDate,
    ResetLearning,
    ResetAll,
}
