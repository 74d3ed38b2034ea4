package com.ixdevia.student.spike.resources

/**
 * Byte transport for resources.
 */
interface MediaTransport {
    /** Open a streamed read of [sha], starting at [from]. */
    suspend fun open(sha: String, from: Long): MediaResponse
}
