// Stand-in, not app code: the local server's hashing, all through the project's own canonical JSON
// (`learn/bookdata/CanonJson`), so that every hash and self-hash id it serves is the one the app computes.
package com.ixdevia.student.spike.stubs

import com.ixdevia.student.spike.learn.bookdata.CanonJson

object Digest {
    /** Lowercase hex SHA-256 of raw bytes (file pins, part hashes of single files, ETags). */
    fun sha256(bytes: ByteArray): String = CanonJson.sha256Hex(bytes)

    /** Lowercase hex SHA-256 of the canonical JSON of [value] (part hashes, `li1:`/`cr1:` ids). */
    fun hashOf(value: Any?): String = CanonJson.hashOf(value)

    /** The canonical JSON text of [value], used when the server re-issues a document it sealed. */
    fun canonical(value: Any?): ByteArray = CanonJson.encode(value).toByteArray(Charsets.UTF_8)
}
