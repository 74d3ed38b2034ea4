/*
 * Wraps the occurrence identifier that gates an anchored resource.
 */
package com.ixdevia.student.spike.resources

data class ResGate(
    val occurrenceId: String,
)
