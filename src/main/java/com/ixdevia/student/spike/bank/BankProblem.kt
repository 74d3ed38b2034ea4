package com.ixdevia.student.spike.bank

import com.ixdevia.student.spike.learn.qbank.AliasCandidate

/** A problem to show for a bank query. */
data class BankProblem(
    val kind: BankProblemKind,
    val title: String,
    val detail: String?,
    val candidates: List<AliasCandidate>,
    val offerShowAll: Boolean,
)
