package com.ixdevia.student.spike.bank

/**
 * Whether the pending pill shows: when unreviewed, or when the scope carries
 * an unverified clause.
 */
fun showPendingPill(unreviewed: Boolean, scope: ScopeLine?): Boolean =
    unreviewed || scope?.unverifiedClause != null
