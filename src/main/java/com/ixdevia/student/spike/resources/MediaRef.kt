/*
 * Carries a content hash and byte size, with optional media type.
 */
package com.ixdevia.student.spike.resources

data class MediaRef(
    val sha256: String,
    val bytes: Long,
    val mediaType: String? = null,
)
