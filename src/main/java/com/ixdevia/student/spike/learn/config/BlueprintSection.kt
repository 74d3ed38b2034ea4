/*
 * Holds one blueprint section's selector JSON, count list and order string.
 */
package com.ixdevia.student.spike.learn.config

data class BlueprintSection(
    val selectorJson: String,
    val counts: List<Int>,
    val order: String,
)
