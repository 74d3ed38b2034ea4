package com.ixdevia.student.spike.learn.course

import com.ixdevia.student.spike.learn.index.PrintedRing

/**
 * The ring rows of the course, each with its [code] and explicit
 * [order] (MCQ first, Gha last), mapped from the Index's
 * [com.ixdevia.student.spike.learn.index.PrintedRing].
 */
enum class CourseRing(
    val code: String,
    val order: Int,
) {
    /**
     * Sorting by order rather than ordinal keeps MCQ first even if these constants are moved.
     */
    MCQ("mcq", 0),
    KA_KHA("ka-kha", 1),
    GA_WRITTEN("ga", 2),
    GHA_PART("gha", 3),
    ;

    /**
     * With no else branch, a new PrintedRing value won't compile until mapped here.
     */
    companion object {
        /** Maps the Index ring onto the course ring. */
        fun of(ring: PrintedRing): CourseRing =
            when (ring) {
                PrintedRing.MCQ -> MCQ
                PrintedRing.KA_KHA -> KA_KHA
                PrintedRing.GA -> GA_WRITTEN
                PrintedRing.GHA -> GHA_PART
            }
    }
}
