package com.ixdevia.student.spike.learn.engine

/**
 * Holds a shared string constant used as the read-done marker.
 */
object Mission {
    const val READ_DONE = "read-done"
}
