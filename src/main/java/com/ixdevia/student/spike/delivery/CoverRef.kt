package com.ixdevia.student.spike.delivery

/**
 * A book entry's optional cover block. The ref pins the downloaded bytes: they must
 * match `sha256` + `bytes` ([CoverRules.verify]). Local file name is
 * `{sha256}.{ext}` ([CoverRules.fileName]).
 */
data class CoverRef(
    val sha256: String,
    val bytes: Long,     // exact size of the artifact
    val mediaType: String,
) {
    /**
     * Any media type other than webp or jpeg maps to png; of() only admits the three listed types.
     */
    val ext: String
        get() = when (mediaType) {
            "image/webp" -> "webp"
            "image/jpeg" -> "jpg"
            else -> "png"
        }

    companion object {
        private val HEX = Regex("[0-9a-f]{64}")
        val MEDIA_TYPES = setOf("image/webp", "image/jpeg", "image/png")

        /** Structural gate on a `cover` block: any malformed block yields null,
         *  never a throw. */
        fun of(sha256: String?, bytes: Long, mediaType: String?): CoverRef? {
            // Only 64 lowercase hex characters pass, so an uppercase digest is rejected.
            if (sha256 == null || !HEX.matches(sha256)) return null
            // Zero-length covers are rejected too.
            if (bytes !in 1L..ContentHttp.COVER_MAX) return null // at most 256 KiB
            if (mediaType !in MEDIA_TYPES) return null
            // Cannot throw here, because null is not in MEDIA_TYPES.
            return CoverRef(sha256, bytes, mediaType!!)
        }
    }
}
