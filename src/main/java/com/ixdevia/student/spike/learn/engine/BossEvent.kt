package com.ixdevia.student.spike.learn.engine

/**
 * Событие «Грома»: результат прохождения босса по теме.
 */
data class BossEvent(
    override val id: String,
    override val at: Long,
    override val day: String,
    override val zone: String,

    /** Тема, к которой относится босс. */
    val topicId: String,
    /** Ключ босса. */
    val bossId: String,
    /** Сид сборки. */
    val seed: Long,
    /** Босс пройден. */
    val passed: Boolean,
    /** Все части решены верно. */
    val allCorrect: Boolean,
    val parts: List<BossPartRecord>,
    /** Идентификатор дуэли, если событие относится к ней. */
    val duelId: String?,
) : LearningEvent
