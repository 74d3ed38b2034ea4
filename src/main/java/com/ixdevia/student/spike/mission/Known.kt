package com.ixdevia.student.spike.mission

/**
 * Wraps a value, which may itself be null.
 */
private class Known<T>(val value: T)
