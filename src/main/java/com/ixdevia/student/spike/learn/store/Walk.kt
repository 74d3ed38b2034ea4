/*
 * Holds the refs a line resolved to after a walk and converts them to a LineMigration, keyed by
 * the status MapIndex derives from kinds, removed and refs.
 */
package com.ixdevia.student.spike.learn.store

import com.ixdevia.student.spike.learn.bookdata.LineMigration
import com.ixdevia.student.spike.learn.bookdata.LineRef

class Walk(
    val refs: List<String>,
    val kinds: Set<String>,
    val removed: Boolean,
    val revision: Int?,
    val steps: Int,
) {
    fun status() = MapIndex.statusOf(kinds, removed, refs)

    /**
     * An ok status with no refs, or any status not listed here, yields Unresolved. Merged and
     * moved keep only the first ref.
     */
    fun toMigration(): LineMigration {
        val lines = refs.map(::LineRef)
        return when (status()) {
            "ok" -> lines.firstOrNull()
                ?.let { LineMigration.Same(it) }
                ?: LineMigration.Unresolved
            "removed" -> LineMigration.Removed
            "changed" -> LineMigration.Changed(lines)
            "split" -> LineMigration.Split(lines)
            "merged" -> LineMigration.Merged(lines.first())
            "moved" -> LineMigration.Moved(lines.first())
            else -> LineMigration.Unresolved
        }
    }
}
