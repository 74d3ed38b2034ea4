package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.bookdata.LineRef

/**
 * The plan for *this visible page*: the covered items, which lines to skip,
 * each item's student-note [ids], the [hits], the [practice] ids and the hidden search [sigs].
 */
data class AskCoveredPlan(
    val items: List<AskCoveredItem>,
    val skip: Set<LineRef>,
    val ids: Map<String, String>,   // item id → its student-note id
    val hits: Set<String>,
    val practice: Set<String>,
    val sigs: List<AskSig> = emptyList(),
) {
    /** Note id of the focus item, or else of the first hit item. */
    val guardItem: String?
        get() = items.firstOrNull { it.focus }?.let { ids[it.id] }
            ?: items.firstOrNull { it.hit }?.let { ids[it.id] }

    /** Empty plan. */
    companion object { val NONE = AskCoveredPlan(emptyList(), emptySet(), emptyMap(), emptySet(), emptySet()) }
}
