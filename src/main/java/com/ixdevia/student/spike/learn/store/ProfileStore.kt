package com.ixdevia.student.spike.learn.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import com.ixdevia.student.spike.learn.config.ConfigDefaults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import java.io.File
import java.util.UUID

/**
 * Profile store backed by Jetpack DataStore over a file-backed JSON blob
 * ([ProfileJson]/[ProfileSerializer]). `update` routes through DataStore's
 * `updateData`, which reads-modify-writes atomically.
 *
 * On a decode failure ([ProfileSerializer]'s `CorruptionException`) DataStore's
 * [ReplaceFileCorruptionHandler] swaps in a default [Profile] carrying a newly
 * minted `installId`. The backing file is `datastore/learning-profile.json`
 * under the application's files directory.
 *
 * Every write and every observed read is normalised through [migrate].
 */
class ProfileStore(
    context: Context,
    private val migrate: (Profile) -> Profile = DEFAULT_MIGRATION,
) : ProfileSource {

    /**
     * DataStore allows only one active instance per file in a process, so one ProfileStore should
     * exist per process.
     */
    private val store: DataStore<Profile> = DataStoreFactory.create(
        serializer = ProfileSerializer,
        corruptionHandler = ReplaceFileCorruptionHandler(produceNewData = {
            val id = UUID.randomUUID().toString()
            Profile.defaults(id)
        }),
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        produceFile = { File(context.applicationContext.filesDir, "datastore/learning-profile.json") },
    )

    /**
     * onStart persists normalisation before the first emission. An empty id is shown as
     * FALLBACK_ID rather than minted, because minting here would give each emission a different
     * id.
     */
    override val profile: Flow<Profile> = store.data
        .onStart { ensureReady() }
        .map { migrate(it).let { p -> if (p.installId.isEmpty()) p.copy(installId = FALLBACK_ID) else p } }

    /**
     * Atomically reads the current profile, normalises it and applies [f] in one
     * `updateData` transaction.
     */
    override suspend fun update(f: (Profile) -> Profile) {
        // f sees a profile with an install id and migrated fields. Its result is stored as
        // returned.
        store.updateData { f(prepared(it)) }
    }

    /**
     * Each call runs ensureReady through onStart.
     */
    suspend fun current(): Profile = profile.first()

    /** Persists the prepared profile when the stored one differs from it. */
    private suspend fun ensureReady() {
        val stored = store.data.first()
        // Skips the write when already normalised. updateData re-prepares the latest stored value,
        // not the one read above.
        if (prepared(stored) != stored) store.updateData { prepared(it) }
    }

    /** One normalization pass for every write and observed read. */
    internal fun prepared(p: Profile): Profile = migrate(withId(p))

    /** Gives a profile without an install id a freshly minted one. */
    private fun withId(p: Profile): Profile =
        if (p.installId.isEmpty()) p.copy(installId = UUID.randomUUID().toString()) else p

    companion object {
        private const val FALLBACK_ID = "install-pending"

        /** Default migration against the interim config and [ProfileMigration.DEV_CHAPTER_MAP]. */
        val DEFAULT_MIGRATION: (Profile) -> Profile = { p ->
            ProfileMigration.migrate(p, ConfigDefaults.INTERIM, ProfileMigration.DEV_CHAPTER_MAP)
        }
    }
}
