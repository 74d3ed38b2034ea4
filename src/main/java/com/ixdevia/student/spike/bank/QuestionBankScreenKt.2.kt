package com.ixdevia.student.spike.bank

/**
 * Returns Nothing, so calls fit where any expression type is expected.
 */
private fun rethrow(t: Throwable): Nothing = throw t
