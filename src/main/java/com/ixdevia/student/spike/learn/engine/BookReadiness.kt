package com.ixdevia.student.spike.learn.engine

/**
 * Готовность по книге:
 *  - [closable] — единицы, которые можно закрыть; [closed] — из них уже закрыты;
 *  - [selfChecked] — закрытые на самопроверке,
 *    [keySupportOneCloses] — закрытые на ключе+подсказке с одного раза, [past] — по прошлым экзаменам.
 * [rulesRef] — ссылка на правила.
 */
data class BookReadiness(
    val closable: Int,
    val closed: Int,
    val selfChecked: Int,
    val keySupportOneCloses: Int,
    val past: PastQuestions,
    val rulesRef: String?,
)
