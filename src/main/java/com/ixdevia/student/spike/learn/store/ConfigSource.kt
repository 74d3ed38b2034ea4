package com.ixdevia.student.spike.learn.store

import com.ixdevia.student.spike.learn.config.ConfigDefaults
import com.ixdevia.student.spike.learn.config.ProductConfig

/// Where the product config comes from.
interface ConfigSource {
    /// The parsed product config.
    suspend fun config(): ProductConfig

    /// Drops any cached snapshot; no-op by default.
    fun invalidate() {}

    companion object {
        /// No source at all: the interim defaults.
        val DEFAULTS: ConfigSource = object : ConfigSource {
            // Always returns the same defaults, so the no-op invalidate leaves nothing stale.
            override suspend fun config(): ProductConfig = ConfigDefaults.INTERIM
        }
    }
}
