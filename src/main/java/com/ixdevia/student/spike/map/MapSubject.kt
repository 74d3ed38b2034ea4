package com.ixdevia.student.spike.map

/**
 * One subject of the bookshelf, grouping the papers listed in [paperIds].
 */
internal data class MapSubject(val id: String, val title: String, val paperIds: Set<String>)
