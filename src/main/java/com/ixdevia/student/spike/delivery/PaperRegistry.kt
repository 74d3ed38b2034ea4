package com.ixdevia.student.spike.delivery

import android.content.Context
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.store.PaperSource
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serves the student shell's papers from the content library.
 *
 * The load is lazy and can be repeated ([invalidate] drops the cache), so
 * papers installed after the first load become visible on the next call.
 */
class PaperRegistry(context: Context) : PaperSource {

    private val loader = PaperLoader(StudentContent.library(context.applicationContext))
    private val mutex = Mutex()
    /**
     * Volatile so the lock-free read in papers() sees a list stored by another thread.
     */
    @Volatile private var cached: List<LoadedPaper>? = null

    /** The loaded papers. Cached until [invalidate]. */
    override suspend fun papers(): List<LoadedPaper> = cached ?: mutex.withLock {
        // Checked again under the lock, so callers that waited while another call loaded reuse its
        // result instead of loading twice.
        cached ?: loader.load().also { cached = it }
    }

    /** A snapshot of the loader's failures. */
    fun failures(): Map<String, String> = loader.failures.toMap()

    override fun invalidate() {
        cached = null
    }
}
