/*
 * Orders any Triple by its second element, read as a String and compared with the supplied
 * comparator.
 */
package com.ixdevia.student.spike.learn.book

// ============================================================================
//  Topic rows ordered by their second component
// ============================================================================

class TopicOrder<T>(private val comparator: Comparator<String>) : Comparator<Triple<*, *, *>> {
    override fun compare(o1: Triple<*, *, *>?, o2: Triple<*, *, *>?): Int {
        // Throws if either argument is null or its second element is not a String.
        val a = (o1!!.second as String); val b = (o2!!.second as String); return comparator.compare(a, b)
    }
}
