/*
 * Stores text per chapter ID on disk under hashed file names, with an optional etag kept in a
 * sidecar file. Every public call takes one mutex and then runs on the IO dispatcher, so within
 * one instance reads, writes and touches never overlap. Reading or touching an entry refreshes its
 * modification time, and the prune step after each write uses that time to keep the most recently
 * used entries.
 */
package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.store.AtomicFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest

class AskInsightsCache(private val dir: File) {
    private val mutex = Mutex()

    suspend fun read(bookChapterId: String): Pair<String, String?>? = mutex.withLock {
        withContext(Dispatchers.IO) {
            val f = file(bookChapterId)
            // When AtomicFile.read gives null, read returns null without looking for an etag.
            val text = AtomicFile.read(f, MAX_BYTES) ?: return@withContext null
            runCatching { f.setLastModified(System.currentTimeMillis()) }
            val etag = runCatching {
                // A sidecar over 256 bytes is ignored, and any read failure turns into a null etag
                // instead of an error.
                val etagFile = File(dir, f.nameWithoutExtension + ".etag").takeIf { it.isFile && it.length() <= 256 }
                etagFile?.readText()?.trim()
            }.getOrNull()
            text to etag
        }
    }

    suspend fun write(bookChapterId: String, text: String, etag: String?) = mutex.withLock {
        withContext(Dispatchers.IO) {
            val f = file(bookChapterId)
            val written = runCatching { AtomicFile.write(f, text, MAX_BYTES) }.isSuccess
            val etagFile = File(dir, f.nameWithoutExtension + ".etag")
            // The sidecar is deleted when the text write failed or the etag is null or over 256
            // characters, so an old etag is not left beside new text.
            if (written && etag != null && etag.length <= 256) runCatching { AtomicFile.write(etagFile, etag, 512) } else etagFile.delete()
            prune()
        }
    }

    suspend fun touch(bookChapterId: String) = mutex.withLock {
        withContext(Dispatchers.IO) { runCatching { file(bookChapterId).setLastModified(System.currentTimeMillis()) }; Unit }
    }

    // Keeps only the MAX_FILES most recently used entries, removing their etag sidecars too.
    private fun prune() {
        val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".json") } ?: return
        // Sorted newest first, so drop leaves only older files; with 23 files, the 3 oldest are
        // deleted.
        files.sortedByDescending { it.lastModified() }.drop(MAX_FILES).forEach { f ->
            f.delete(); File(dir, f.nameWithoutExtension + ".etag").delete()
        }
    }

    private fun file(bookChapterId: String) = File(dir, name(bookChapterId) + ".json")

    companion object {
        const val MAX_BYTES = 512 * 1024
        const val MAX_FILES = 20

        fun forFilesDir(filesDir: File) = AskInsightsCache(File(filesDir, "ask/insights"))

        fun name(bookChapterId: String): String {
            val bytes = MessageDigest.getInstance("SHA-256").digest(bookChapterId.toByteArray(Charsets.UTF_8))
            // The 32-byte digest gives 64 hex characters, and take(32) keeps the first 32 of them.
            return bytes.joinToString("") { "%02x".format(it) }.take(32)
        }
    }
}
