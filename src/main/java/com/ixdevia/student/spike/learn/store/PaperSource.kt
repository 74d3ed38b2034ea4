package com.ixdevia.student.spike.learn.store

import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import org.json.JSONException

/** Supplies the papers the exam surfaces consume. */
interface PaperSource {
    /**
     * Callers must handle JSONException, which loading papers may raise.
     */
    @Throws(JSONException::class)
    suspend fun papers(): List<LoadedPaper>

    /** Default no-op for sources that keep no memo. */
    fun invalidate() {}

    companion object {
        /** A source with no papers. */
        val NONE: PaperSource = object : PaperSource {
            // Never throws and keeps no memo, so the default invalidate suffices.
            override suspend fun papers(): List<LoadedPaper> = emptyList()
        }
    }
}
