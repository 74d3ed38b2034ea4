package com.ixdevia.student.spike.learn.qbank

/** One {@code alias → entity} hit inside the index. */
data class AliasHit(val dimension: String, val id: String, val label: String)
