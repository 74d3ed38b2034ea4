/*
 * Keeps one session's JSON per slot as a file under root. Load and save share one mutex, so they
 * never overlap, and both run on the IO dispatcher.
 */
package com.ixdevia.student.spike.learn.store

import com.ixdevia.student.spike.learn.engine.SessionSlot
import com.ixdevia.student.spike.learn.engine.SessionState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SessionStore(private val root: File) {
    private val mutex = Mutex()

    /**
     * Main maps to MAIN, and every other slot falls back to DRAWER.
     */
    internal fun file(slot: SessionSlot) = File(root, if (slot == SessionSlot.Main) MAIN else DRAWER)

    suspend fun load(slot: SessionSlot): SessionState? = mutex.withLock {
        withContext(Dispatchers.IO) {
            // Text with no quoted sv key counts as no session, so load returns null.
            AtomicFile.read(file(slot), MAX_BYTES)?.takeIf { it.contains("\"sv\"") }?.let(::SessionState)
        }
    }

    suspend fun save(slot: SessionSlot, state: SessionState?): Unit = mutex.withLock {
        withContext(Dispatchers.IO) {
            // A null state deletes the slot's file instead of writing it.
            if (state == null) file(slot).delete() else AtomicFile.write(file(slot), state.json, MAX_BYTES)
        }
    }

    companion object {
        const val MAIN = "session-main.json"
        const val DRAWER = "session-drawer.json"
        const val MAX_BYTES = 500_000
    }

}
