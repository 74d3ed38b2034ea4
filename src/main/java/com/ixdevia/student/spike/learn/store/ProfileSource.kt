package com.ixdevia.student.spike.learn.store

import kotlinx.coroutines.flow.Flow

/**
 * The read/write seam for the learner's [Profile]; [ProfileStore] is the
 * DataStore-backed implementation.
 */
interface ProfileSource {
    /**
     * ProfileStore normalises each profile before emitting it.
     */
    val profile: Flow<Profile>

    /**
     * Reads the current profile and applies [f] as a single read-modify-write.
     */
    suspend fun update(f: (Profile) -> Profile)
}
