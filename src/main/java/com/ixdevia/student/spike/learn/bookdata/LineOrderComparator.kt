package com.ixdevia.student.spike.learn.bookdata

import kotlin.comparisons.compareValues

/** Sorts lines by their `order` ordinal. */
internal class LineOrderComparator : Comparator<Line> {
    /**
     * Lines with equal order compare as equal, so a stable sort keeps their input order.
     */
    override fun compare(a: Line, b: Line): Int = compareValues(a.order, b.order)
}
