/*
 * Pairs two string lists, started and closed; isEmpty holds only when both are empty.
 */
package com.ixdevia.student.spike.session

internal data class SummaryProgress(val started: List<String>, val closed: List<String>) {
    val isEmpty: Boolean get() = started.isEmpty() && closed.isEmpty()
}
