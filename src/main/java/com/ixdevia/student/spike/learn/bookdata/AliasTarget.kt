/*
 * Data class pairing a dimension string with an id, equal when both match.
 */
package com.ixdevia.student.spike.learn.bookdata

data class AliasTarget(val dimension: String, val id: String)
