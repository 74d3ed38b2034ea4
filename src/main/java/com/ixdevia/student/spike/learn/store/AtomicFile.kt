package com.ixdevia.student.spike.learn.store

import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Writes go tmp → fsync → rename, so a crash mid-write keeps the
 * previous file intact.
 */
object AtomicFile {
    /** Write [text] (UTF-8) atomically; throws on a state over [maxBytes]. */
    fun write(target: File, text: String, maxBytes: Int) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The limit applies to the encoded UTF-8 byte count, and is checked before anything on
        // disk is touched.
        require(bytes.size <= maxBytes) { "state too large: ${bytes.size} bytes" }
        target.parentFile?.mkdirs()
        // The temp file sits beside the target so the rename stays in one directory; a leftover
        // from a crash is overwritten here.
        val temp = File(target.parentFile, target.name + ".tmp")
        try {
            FileOutputStream(temp).use { out ->
                out.write(bytes)
                // Flush to disk before renaming so the target never names unwritten data.
                out.fd.sync()
            }
            // Prefer ATOMIC_MOVE; fall back only when the filesystem
            // cannot guarantee atomicity.
            try {
                Files.move(
                    temp.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // This fallback still replaces the target but may not be atomic.
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (e: Throwable) {
            // Any failure, including a failed move, removes the temp file and rethrows.
            temp.delete()
            throw e
        }
    }

    /** Read the text of a state file, or null if it is absent, shorter
     * than two bytes, over [maxBytes], or cannot be read. */
    fun read(target: File, maxBytes: Int): String? {
        if (!target.isFile) return null
        val size = target.length()
        // Empty and one-byte files are treated as absent.
        if (size < 2 || size > maxBytes) return null
        return runCatching { target.readText(Charsets.UTF_8) }.getOrNull()
    }
}
