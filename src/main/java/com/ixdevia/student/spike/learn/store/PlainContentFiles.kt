package com.ixdevia.student.spike.learn.store

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Plain filesystem [ContentFiles]: bytes are stored as-is, so migration and protection are
 * no-ops.
 */
object PlainContentFiles : ContentFiles {

    /** Whole-file read; a missing file throws. */
    override fun read(file: File): ByteArray = file.readBytes()

    /** Whole-file write (create/overwrite). */
    override fun write(file: File, bytes: ByteArray) = file.writeBytes(bytes)

    /** Read starting at [position]; fails if skipping stops before reaching it. */
    override fun open(file: File, position: Long): InputStream {
        // The stream is closed on every failure path below, so a failed seek never leaks the file
        // handle.
        val stream = FileInputStream(file)
        var remaining = position
        while (remaining > 0L) {
            // skip may advance fewer bytes than asked, so it loops until position is consumed. A
            // call that makes no progress means the position cannot be reached.
            val skipped = stream.skip(remaining)
            if (skipped <= 0L) {
                stream.close()
                throw IOException("CONTENT_POSITION")
            }
            remaining -= skipped
        }
        return stream
    }

    override fun length(file: File): Long = file.length()

    /**
     * Bytes are stored as-is, so the partial length is simply the file length.
     */
    override fun partialLength(file: File): Long = file.length()

    /**
     * Reconcile the partial before the download resumes: a partial *larger* than the pinned
     * total is invalid and is discarded whole.
     */
    override fun preparePartial(file: File, total: Long): Long {
        // A partial longer than total cannot be a prefix of the content. Deleting it makes the
        // download restart from 0.
        if (file.exists() && file.length() > total) file.delete()
        return if (file.exists()) file.length() else 0L
    }

    /** Appends when [from] is positive, otherwise starts the file over. */
    override fun append(file: File, total: Long, from: Long): OutputStream =
        FileOutputStream(file, from > 0L)

    override fun migrate(dir: File, include: (File) -> Boolean) {
        // Plaintext: nothing to migrate.
    }

    override fun protect(file: File) {
        // Plaintext: nothing to protect.
    }
}
