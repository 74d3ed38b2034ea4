package com.ixdevia.student.spike.mission

/**
 * Wraps a value, which may itself be null.
 */
internal class Known<T>(val value: T?)
