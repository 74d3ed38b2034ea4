package com.ixdevia.student.spike.learn.store

/** Outbox state folded from the log, with counts of skipped and ignored records. */
data class OutboxFold(
    val reports: List<Report>,
    val skipped: Int,
    val ignored: Int,
) {
    /** Ids of reports still in the queued state. */
    val queued: List<String> get() = reports.filter { it.state == "queued" }.map { it.reportId }
}
