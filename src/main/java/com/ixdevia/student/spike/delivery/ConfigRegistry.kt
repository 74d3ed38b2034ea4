package com.ixdevia.student.spike.delivery

import android.content.Context
import com.ixdevia.student.spike.learn.bookdata.CanonJson
import com.ixdevia.student.spike.learn.config.ProductConfig
import com.ixdevia.student.spike.learn.store.ConfigSource
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [ConfigSource] whose product config is resolved from the installed
 * config parts and the channel policy. The resolved config is cached
 * until [invalidate] is called.
 */
class ConfigRegistry(context: Context) : ConfigSource {
    private val app = context.applicationContext
    private val mutex = Mutex()
    @Volatile private var cached: ProductConfig? = null

    override suspend fun config(): ProductConfig {
        // Fast path without the lock; the volatile read sees a config stored by another coroutine.
        cached?.let { return it }
        // Re-check under the lock so concurrent callers load only once.
        return mutex.withLock { cached ?: load().also { cached = it } }
    }

    override fun invalidate() {
        // The next config() call reloads, but a load already running may still store its older
        // result.
        cached = null
    }

    private suspend fun load(): ProductConfig {
        val library = StudentContent.library(app)
        val channels = library.policy.channels
        // Config parts are ordered oldest install first, and parts without a matching declaration
        // are dropped.
        val configs = library.installed()
            .filter { it.entry.kind == PartKind.CONFIG }
            .sortedBy { it.installedAt }
            .mapNotNull { part ->
                val files = library.files(part.entry.partId)
                val declaration = files.read("config-release.json")
                    ?: return@mapNotNull null
                // Only read a config part whose declaration matches the
                // hash recorded in its catalogue entry.
                if (CanonJson.sha256Hex(declaration) != part.entry.partSha256)
                    return@mapNotNull null
                ConfigResolver.read({ rel: String ->
                    files.read(rel)
                }, channels)
            }
        return ConfigResolver.resolve(configs)
    }
}
