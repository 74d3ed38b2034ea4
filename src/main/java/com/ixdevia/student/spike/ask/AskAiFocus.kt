package com.ixdevia.student.spike.ask

/**
 * What the student chose to focus on and the lines it lifts, grouped by
 * page. [count] is the total number of lines.
 */
data class AskAiFocus(
    val kind: String,
    val bookId: String,
    val lines: List<AskAiPageLines>,
) {
    /**
     * Summed on every read; no pages or empty pages give zero.
     */
    val count: Int get() = lines.sumOf { it.lineKeys.size }
}
