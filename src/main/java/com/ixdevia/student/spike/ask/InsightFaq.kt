package com.ixdevia.student.spike.ask

import kotlin.Pair

/**
 * Запись FAQ: [q] — вопрос, [a] — ответ, [cites] — пары цитат,
 * [approvedAt] — время одобрения, если оно есть.
 */
data class InsightFaq(
    val id: String,
    val v: Int,
    val q: String,
    val a: String,
    val n: Int,
    val intent: String?,
    val covered: Boolean,
    val lines: List<String>,
    val cites: List<Pair<String, String>>,
    val approvedAt: Long?,
)
