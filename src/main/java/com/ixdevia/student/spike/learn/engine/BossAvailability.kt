package com.ixdevia.student.spike.learn.engine

/** Готовность «Грома» по теме. */
enum class BossAvailability {
    /** «Гром» доступен. */
    Available,
    /** Доступна только практика по уже виденному. */
    SeenPracticeOnly,
    /** «Грома» по теме нет. */
    None,
}
