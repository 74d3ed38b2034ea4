/*
 * topic data as a JSON string plus counts, subtopics, a limited flag and two item maps.
 */
package com.ixdevia.student.spike.crossbook

data class TopicDoc(
    val json: String,
    val subtopics: List<String>,
    val entries: Int,
    val textEntries: Int,
    val unreviewed: Int,
    val limited: Boolean,
    val entryItems: Map<String, String>,
    val chipItems: Map<Pair<String, String>, String?>,
)
