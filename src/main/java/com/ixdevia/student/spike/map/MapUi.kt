package com.ixdevia.student.spike.map

/**
 * The Map screen's state. [sealedTopics] counts the sealed topics; [topics] is the denominator. [noLoopTopics] counts the
 * topics that can't be closed yet because they have no loop.
 */
internal data class MapUi(
    val papers: List<PaperUi>,
    val closed: Int,
    val total: Int,
    val sealedTopics: Int,
    val topics: Int,
    val noLoopTopics: Int = 0,
)
