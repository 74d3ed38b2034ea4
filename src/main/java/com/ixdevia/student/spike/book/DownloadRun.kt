package com.ixdevia.student.spike.book

import kotlin.ranges.coerceIn

/**
 * Progress of one download run for a paper, as an ordered list of parts.
 * Totals and the overall fraction are derived from the parts' states and bytes.
 */
data class DownloadRun(
    val paperId: String,
    val parts: List<PartProgress>,
) {
    /** Sum of every part's size in bytes. */
    val total: Long
        get() {
            // Counts every part whatever its state; an empty list gives 0, which makes fraction 0.
            var sum = 0L
            for (progress in parts) {
                sum += progress.bytes
            }
            return sum
        }

    /** Bytes fetched so far: finished parts count in full, the active one up to its size. */
    val done: Long
        get() {
            var sum = 0L
            for (progress in parts) {
                // Any state other than Done or Active adds nothing, even if its done field is set.
                sum += when (progress.state) {
                    PartState.Done -> progress.bytes
                    // Clamped so a part reporting too much or negative progress stays within its
                    // own size: 130 of 100 bytes counts as 100, and -5 counts as 0.
                    PartState.Active -> progress.done.coerceIn(0L, progress.bytes)
                    else -> 0L
                }
            }
            return sum
        }

    /** Share of the whole run already fetched, clamped to 0..1; 0 when the size is unknown. */
    val fraction: Float
        get() = if (total > 0L) (done.toFloat() / total).coerceIn(0f, 1f) else 0f

    /** Number of parts that have finished. */
    val finished: Int
        get() = parts.count { it.state == PartState.Done }

    /** The part currently downloading, if any. */
    val active: PartProgress?
        get() = parts.firstOrNull { it.state == PartState.Active }

    /** A copy with the part at [index] moved to [state] and [done] bytes. */
    fun with(index: Int, state: PartState, done: Long = 0L): DownloadRun =
        copy(parts = parts.mapIndexed { i, progress ->
            if (i == index) progress.copy(state = state, done = done) else progress
        })
}
