package com.ixdevia.student.spike.learn.index

/** One pooled question or example, with its grading, key and display data. */
data class PoolEntry(
    val q: QKey,
    val role: PoolRole,
    val grading: Grading,
    val groupKey: String?,            // variant family → distinct-derivation key (null = ungrouped → itself)
    val keyHash: String,              // hash of the normalized key text
    val keyOccurrenceId: String,      // the occurrence whose key text is scored
    val keySupport: KeySupport?,      // which answer pages support the key, if any
    val optionHashes: List<String>,   // MCQ: the option hashes
    val keyOptionHash: String?,       // MCQ: hash of the key option
    val displayOrder: List<DisplayRef>, // print order (sub-questions / MCQ options) → shown order
    val answerPages: List<String>,    // answer page ids, in index order
    val wholeCq: Boolean,             // whole-question fallback eligible
    val heldOut: Boolean,             // held out of the pool by default
    val unreviewed: Boolean,          // no human-reviewed content yet
    val hints: List<Hint>,
) {
    /**
     * Comes from q, so entries for the same question and part share this key, e.g. "cq:q7#b".
     * distinctKey falls back to it when groupKey is null, which keeps ungrouped entries apart even
     * when their keyHash matches.
     */
    val freshKey: String get() = q.freshKey
    /** Distinct-derivation dedup key: the variant family, else the question itself (ungrouped — never coalesced with siblings). */
    val distinctKey: String get() = groupKey ?: freshKey
}
