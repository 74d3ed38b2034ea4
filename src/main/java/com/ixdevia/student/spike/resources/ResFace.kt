/*
 * Display summary of a resource, with flags derived from state.
 */
package com.ixdevia.student.spike.resources

data class ResFace(
    val id: String,
    val title: String,
    val meta: String,
    val icon: String,
    val state: String,
    val pct: Int?,
    val aria: String,
    val exam: Boolean = false,
) {
    /**
     * Exact string matches; other states leave both flags false.
     */
    val done: Boolean get() = state == "done"
    val locked: Boolean get() = state == "lock"
}
