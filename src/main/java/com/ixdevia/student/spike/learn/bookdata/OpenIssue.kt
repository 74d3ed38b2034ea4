/*
 * Value record holding a code, a reference and an optional note, compared by all three fields.
 */
package com.ixdevia.student.spike.learn.bookdata

data class OpenIssue(
    val code: String,
    val ref: String,
    val note: String?,
)
