package com.ixdevia.student.spike.learn.qbank

/** One alias-index suggestion. [dimension] ∈ {@code exam|unit|family|institution|topic|category|author}. */
data class AliasCandidate(val dimension: String, val id: String, val label: String)
