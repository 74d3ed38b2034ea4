/*
 * Exposes the system wall clock as a function returning epoch milliseconds.
 */
package com.ixdevia.student.spike.delivery

internal val CurrentTimeMillis: () -> Long = System::currentTimeMillis
