/*
 * Wraps learning events and, at construction, copies session events in the given order and flags
 * whether any legacy-cleared marker appears; only of() sorts the events, by time and then by id.
 */
package com.ixdevia.student.spike.learn.engine

/** 学习事件的历史；构造时提取会话事件并记录是否已清除早期存档。 */
class History(val events: List<LearningEvent>) {

    internal val sessions: ArrayList<SessionEvent> = ArrayList()
    internal var legacyCleared: Boolean = false

    init {
        for (event in events) {
            when (event) {
                is SessionEvent -> sessions.add(event)
                is LegacyClearedEvent -> legacyCleared = true
                else -> Unit // 其他事件忽略
            }
        }
    }

    companion object {
        val EMPTY: History = History(emptyList())

        /** 把内存中的事件列表包装为 [History]，按 (`at`, `id`) 排序。 */
        fun of(events: List<LearningEvent>): History {
            // Events with equal at values are ordered by id, so ties always get one fixed order.
            val sorted = events.sortedWith(ORDER)
            return History(sorted)
        }

        internal val ORDER: Comparator<LearningEvent> =
            compareBy<LearningEvent> { it.at }.thenBy { it.id }
    }
}
