package com.ixdevia.student.spike.learn.bookdata

/** A question bank: occurrences, canonical questions and MCQ groups, each by id. */
class QuestionBank(
    val occurrences: Map<String, Occurrence>,
    val canonical: Map<String, CanonicalQuestion>,
    val groups: Map<String, McqGroup>,
) {
    /**
     * Built once on first lookup, from the maps as they are at that moment.
     */
    private val byCanonical: Map<String, List<Occurrence>> by lazy {
        val map = HashMap<String, List<Occurrence>>()
        for ((id, cq) in canonical) {
            // Listed ids with no matching occurrence are dropped.
            map[id] = cq.occurrenceIds.mapNotNull { occurrences[it] }
        }
        // Every occurrence also joins the class it names, once.
        for (o in occurrences.values) {
            val existing = map[o.canonicalQuestionId]
            // An occurrence naming a class absent from canonical still gets a list, so
            // occurrencesOf finds it.
            if (existing == null) {
                map[o.canonicalQuestionId] = listOf(o)
            } else if (existing.none { it.occurrenceId == o.occurrenceId }) {
                map[o.canonicalQuestionId] = existing + o
            }
        }
        map
    }

    /** The occurrences of one canonical class. */
    fun occurrencesOf(canonicalQuestionId: String): List<Occurrence> =
        byCanonical[canonicalQuestionId].orEmpty()
}
