package com.ixdevia.student.spike.book

/**
 * How a delivery's asset phase ended: the number of books installed, the failure if there was one, and the
 * books that were blocked. The outcome is complete only with no failure and no blocked books.
 */
data class DownloadOutcome(
    val installed: Int,
    val failure: PaperFailure?,
    val blockedBooks: Set<String>,
) {
    /**
     * A run can install books yet be incomplete when any book was blocked.
     */
    val complete: Boolean get() = failure == null && blockedBooks.isEmpty()
}
