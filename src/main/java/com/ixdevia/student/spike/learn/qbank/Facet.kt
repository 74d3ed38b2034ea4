package com.ixdevia.student.spike.learn.qbank

/**
 * One discovered attribute value for a filter axis ([dimension]), together with the number
 * of matches it has ([count]).
 */
data class Facet(
    val dimension: String,
    val value: String,
    val count: Int,
)
