/*
 * Pairs one concept key with its list of alternate entries; it holds data only.
 */
package com.ixdevia.student.spike.learn.index

data class Alternate(
    val conceptKey: String,
    val entries: List<AlternateEntry>,
)
