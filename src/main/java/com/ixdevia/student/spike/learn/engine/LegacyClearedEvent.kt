package com.ixdevia.student.spike.learn.engine

/** 标记：已清除早期存档。 */
data class LegacyClearedEvent(
    override val id: String,
    override val at: Long,
    override val day: String,
    override val zone: String,
) : LearningEvent
