package com.ixdevia.student.spike.resources

import java.io.Closeable
import java.io.InputStream

/**
 * A media response opened for streaming. Callers read the bytes out of
 * [input] and must [close] this when done; closing closes [input] and then
 * runs [release], ignoring failures of either.
 */
class MediaResponse(
    val status: Int,
    val total: Long,
    val length: Long,
    val input: InputStream,
    private val release: () -> Unit = {},
) : Closeable {
    override fun close() {
        runCatching { input.close() }
        // Each step has its own runCatching, so release still runs when closing input throws.
        runCatching { release() }
    }
}
