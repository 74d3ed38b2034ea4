/*
 * Describes one hit by its kind, pattern and cell states before and after, and derives its note
 * line from them.
 */
package com.ixdevia.student.spike.session

import com.ixdevia.student.spike.learn.engine.CellState

data class HitUi(
    val kind: HitKind,
    val patternId: String,
    val before: CellState,
    val after: CellState,
) {
    /** Optional note line for this hit, or null when none applies. */
    val subLine: String?
        get() = when {
            // Cell transitions are checked before kind, so an Uncounted hit going from CLOSED to
            // REOPENED gets null.
            before == CellState.EMPTY && after == CellState.SCRATCH ->
                "এই টাইপ চেনা হলো"
            before == CellState.CLOSED && after == CellState.REOPENED -> null
            kind != HitKind.Uncounted -> null
            else -> "বোর্ডে গোনা হয়নি"
        }
}
