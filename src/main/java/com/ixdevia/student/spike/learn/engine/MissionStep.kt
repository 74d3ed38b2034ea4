package com.ixdevia.student.spike.learn.engine

/**
 * A step in the daily mission.
 */
sealed interface MissionStep {
    /** diagnose: probe where the student stands before reading */
    data object Scout : MissionStep

    /** learn: the sections to open, with the chapter, first anchor and page range */
    data class Read(
        val sectionIds: List<String>,
        val chapterId: String,
        val firstAnchor: String,
        val pageRange: String,
    ) : MissionStep

    /** apply: a mixed set of patterns */
    data class Mixed(val patternIds: List<String>) : MissionStep

    /** fill: questions for the listed patterns */
    data class Fill(val patternIds: List<String>) : MissionStep

    /** integrate: the zone capstone */
    data object Boss : MissionStep

    /** waiting for fresh questions, starting from the given day */
    data class WaitFresh(val fromDay: String) : MissionStep

    /** nothing to do until tomorrow */
    data object WaitNextDay : MissionStep

    /** nothing left to do */
    data object Sealed : MissionStep
}
