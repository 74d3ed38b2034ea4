package com.ixdevia.student.spike.ui

/** Callback that opens the plans view; does nothing until it is set. */
object BoialPlans {
    /**
     * Volatile so a callback set on one thread is seen on others.
     */
    @Volatile var open: () -> Unit = {}
}
