/*
 * Lazily builds one shared ContentLibrary under the app's files directory with the student policy
 * and retired sample papers, and makes HTTP clients for StudentApi's base URL.
 */
package com.ixdevia.student.spike.delivery

import android.content.Context
import java.io.File

/** One process-wide content library in app-private storage. */
object StudentContent {
    @Volatile private var library: ContentLibrary? = null

    /** Sample paper ids retired from the student content policy. */
    val RETIRED_SAMPLE_PAPERS = setOf("dev-paper-contract", "dev-paper-sigma-1")

    fun root(context: Context): File = File(context.applicationContext.filesDir, "content")

    fun library(context: Context): ContentLibrary {
        library?.let { return it }
        return synchronized(this) {
            // Rechecked under the lock so two racing first callers still build only one library.
            library ?: ContentLibrary(
                root(context),
                ContentPolicy.STUDENT.copy(retiredPaperIds = RETIRED_SAMPLE_PAPERS),
                ContentProtection.forContext(context),
            ).also { library = it }
        }
    }

    fun http(): ContentHttp = ContentHttp(StudentApi.baseUrl)
}
