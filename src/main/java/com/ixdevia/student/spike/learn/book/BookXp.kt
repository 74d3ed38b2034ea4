/*
 * Awards boss XP from in-memory sets held per instance, so repeats are only detected within one
 * `BookXp`.
 */
package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.StudyTime

/**
 * XP 账本：boss 首过与每周重过各只计一次。
 */
internal class BookXp {
    private val bossFirst = HashSet<String>()
    private val bossRepeatWeek = HashSet<String>()

    /**
     * The first clear of a topic returns 100 without recording its week. A second clear that week
     * returns 30, a third returns 0, and a clear in a new week returns 30 again.
     */
    fun boss(topicId: String, day: String): Int = when {
        bossFirst.add(topicId) -> BOSS_FIRST
        bossRepeatWeek.add("$topicId|${StudyTime.weekKey(day)}") -> BOSS_REPEAT
        else -> 0
    }

    companion object {
        const val BOSS_FIRST = 100
        const val BOSS_REPEAT = 30
        const val REVIEW = 15
        const val CLOSE = 50
        const val RECLOSE = 25
        const val SEAL = 250
    }
}
