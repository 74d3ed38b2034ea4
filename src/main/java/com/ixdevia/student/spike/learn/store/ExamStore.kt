package com.ixdevia.student.spike.learn.store

import com.ixdevia.student.spike.learn.engine.ExamState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The persisted exam state snapshot, kept as one JSON document under [root].
 * Reads and writes are serialised by a mutex and run on the IO dispatcher.
 */
class ExamStore(private val root: File) {
    /**
     * Serialises access only within this instance; two stores built over the same root would not
     * exclude each other.
     */
    private val mutex = Mutex()

    /** The single exam.json document holding the latest snapshot. */
    private val file = File(root, FILE)

    /** The latest exam-state snapshot, or null if none has been stored. */
    suspend fun load(): ExamState? = mutex.withLock {
        withContext(Dispatchers.IO) {
            // A null read yields null without building an ExamState.
            AtomicFile.read(file, MAX_BYTES)?.let(::ExamState)
        }
    }

    /**
     * Store the latest exam-state snapshot. A `null` [state] clears the slice by
     * deleting the document.
     */
    suspend fun save(state: ExamState?) = mutex.withLock {
        withContext(Dispatchers.IO) {
            if (state == null) {
                // The delete result is ignored, so clearing when no document exists does nothing.
                file.delete()
                return@withContext
            }
            AtomicFile.write(file, state.json, MAX_BYTES)
        }
    }

    companion object {
        const val FILE = "exam.json"

        /** Size limit passed to [AtomicFile] for reading and writing the snapshot. */
        const val MAX_BYTES = 500_000
    }
}
