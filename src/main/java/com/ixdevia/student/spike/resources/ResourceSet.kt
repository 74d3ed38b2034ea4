/*
 * Describes one published resource set for a paper: its rights map, its resource list and its
 * dropped entries, with a factory for an empty set.
 */
package com.ixdevia.student.spike.resources

/** Resource set published for a paper. */
data class ResourceSet(
    val setId: String,
    val paperId: String,
    val setVersion: Int,
    val publishedAt: String?,
    val builtAgainst: String?,
    val rights: Map<String, ResRights>,
    val resources: List<Res>,
    val dropped: Map<String, String> = emptyMap(),
) {
    /**
     * A linear scan, so the first match wins when ids repeat, and the result is null when no
     * resource has the id.
     */
    fun byId(id: String): Res? = resources.firstOrNull { it.id == id }

    companion object {
        fun none(paperId: String) = ResourceSet("", paperId, 0, null, null, emptyMap(), emptyList())
    }
}
