package com.ixdevia.student.spike.resources

import com.ixdevia.student.spike.ask.AskCapability

/**
 * The one switch for the Resources feature: follows [AskCapability] config unless
 * [forced] is set.
 */
object ResourceCapability {
    /** Test seam: overrides the config switch; null = follow config. */
    @Volatile
    internal var forced: Boolean? = null

    /**
     * A forced value wins even when it is false, so the feature can be switched off although
     * config enables it.
     */
    fun on(): Boolean = forced ?: AskCapability.resources.enabled
}
