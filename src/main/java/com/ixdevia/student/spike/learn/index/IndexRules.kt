/*
 * Groups rule values into one immutable data class that computes nothing itself.
 */
package com.ixdevia.student.spike.learn.index

data class IndexRules(
    val minClosable: Int,
    val freshDays: Int,
    val scanSeenMs: Long,
    val heldOut: Boolean,
    val reviewPolicy: String,
    val closableReserve: Int,
    val presentationKeys: List<String>,
)
