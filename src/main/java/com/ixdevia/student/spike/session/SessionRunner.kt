/*
 * Both values are created once, when SessionRunner is first used. The SupervisorJob stops one
 * failed child from cancelling the scope or the other children.
 */
package com.ixdevia.student.spike.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex

/**
 * The process-wide home of session work: one lock that every session step runs under, and a scope
 * that outlives the screen, so leaving it does not cancel a step.
 */
object SessionRunner {
    val mutex = Mutex()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
