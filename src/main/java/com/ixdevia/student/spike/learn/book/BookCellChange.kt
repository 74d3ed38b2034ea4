/*
 * Three change records, each stamped with an at time and a day, each adding one field of its own.
 */
package com.ixdevia.student.spike.learn.book

/**
 * Because the interface is sealed, a when over Closed, Reopened and ReviewDone needs no else
 * branch.
 */
sealed interface BookCellChange {
    val at: Long
    val day: String

    data class Closed(override val at: Long, override val day: String, val first: Boolean) : BookCellChange
    data class Reopened(override val at: Long, override val day: String, val lapse: Boolean) : BookCellChange
    data class ReviewDone(override val at: Long, override val day: String, val level: Int) : BookCellChange
}
