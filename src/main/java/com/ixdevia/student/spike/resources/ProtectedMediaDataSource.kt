/*
 * Serves file-scheme URIs to a Media3 player through a MediaStore, which gives the file length and
 * a stream that starts at the requested position. open sets the stream, the remaining byte count,
 * the URI and the started flag, read draws down the remaining count, and close resets all of them.
 * Transfer events are paired: transferEnded fires only after an open that succeeded.
 */
package com.ixdevia.student.spike.resources

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.File
import java.io.IOException
import java.io.InputStream

class ProtectedMediaDataSource(
    private val media: MediaStore,
) : BaseDataSource(false) {
    private var source: Uri? = null
    private var input: InputStream? = null
    private var left = 0L
    private var started = false

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        // Any scheme other than file is rejected before the MediaStore is touched.
        if (dataSpec.uri.scheme != "file") throw IOException("CONTENT_SOURCE")
        val path = dataSpec.uri.path ?: throw IOException("CONTENT_SOURCE")
        val file = File(path)
        try {
            media.prepare()
            val size = media.fileStore.length(file)
            // A position equal to the size is allowed and yields zero bytes to read.
            if (dataSpec.position > size) throw IOException("CONTENT_POSITION")
            input = media.serve(file, dataSpec.position)
            // For a 1000-byte file at position 200, an unset length gives 800, and a requested
            // length of 900 is capped to 800.
            left = if (dataSpec.length == C.LENGTH_UNSET.toLong()) size - dataSpec.position else minOf(dataSpec.length, size - dataSpec.position)
            source = dataSpec.uri
            started = true
            transferStarted(dataSpec)
            return left
        } catch (ex: Exception) {
            // started stays false on failure, so a later close does not report a transfer end.
            input?.close()
            input = null
            throw if (ex is IOException) ex else IOException("CONTENT_READ", ex)
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // End of input comes from the remaining count reaching zero, not from the stream.
        if (left == 0L) return C.RESULT_END_OF_INPUT
        val stream = input ?: throw IOException("CONTENT_CLOSED")
        val read = stream.read(buffer, offset, minOf(left, length.toLong()).toInt())
        // A stream that ends before the promised byte count is read is treated as an error.
        if (read < 0) throw IOException("CONTENT_TRUNCATED")
        left -= read
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = source

    override fun close() {
        try {
            input?.close()
        } finally {
            input = null
            source = null
            left = 0L
            if (started) {
                started = false
                transferEnded()
            }
        }
    }
}
