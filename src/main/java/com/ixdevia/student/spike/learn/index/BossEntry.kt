/*
 * An immutable record tying a canonical question id to its subtopic ids, a reserved flag and an
 * fnv value.
 */
package com.ixdevia.student.spike.learn.index

data class BossEntry(
    val canonicalQuestionId: String,
    val subtopicIds: List<String>,
    val reserved: Boolean,
    val fnv: Long,
)
