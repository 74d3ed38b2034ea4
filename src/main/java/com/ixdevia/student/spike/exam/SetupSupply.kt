package com.ixdevia.student.spike.exam

/**
 * Supply counts for a source: [supply] is the total, [eligible] the
 * eligible part of it.
 */
internal data class SetupSupply(val supply: Int, val eligible: Int)
