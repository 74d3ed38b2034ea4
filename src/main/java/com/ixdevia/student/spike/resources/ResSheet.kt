package com.ixdevia.student.spike.resources

/**
 * The learning-resources sheets that can be opened, each tied to a paper.
 *
 *  • [Gate]        a single gate of one resource.
 *  • [Player]      playback of one resource, optionally from a start position.
 *  • [TopicList]   the resources of the given topics as a list.
 *  • [Pick]        multi-select over the given resources.
 *  • [DownloadAll] bulk download of the given resources.
 *  • [Report]      report sheet for one resource.
 */
sealed interface ResSheet {
    /**
     * Every sheet names its paper, so code holding only a ResSheet can read paperId without
     * matching on the subtype.
     */
    val paperId: String

    data class Gate(override val paperId: String, val id: String, val from: String) : ResSheet

    /**
     * startAt stays null when no start position is given.
     */
    data class Player(
        override val paperId: String,
        val id: String,
        val from: String,
        val startAt: Int? = null,
    ) : ResSheet

    data class TopicList(
        override val paperId: String,
        val topics: List<String>,
        val title: String?,
        val from: String,
    ) : ResSheet

    data class Pick(override val paperId: String, val ids: List<String>, val from: String) : ResSheet

    /**
     * Unlike the other sheets, DownloadAll carries no from value.
     */
    data class DownloadAll(override val paperId: String, val ids: List<String>) : ResSheet

    data class Report(override val paperId: String, val id: String, val pos: Int?) : ResSheet
}
