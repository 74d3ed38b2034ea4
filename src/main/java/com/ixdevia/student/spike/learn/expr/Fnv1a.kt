package com.ixdevia.student.spike.learn.expr

/**
 * Deterministic 32-bit FNV-1a over the UTF-8 of a string, so everything derived from it is stable
 * (same input ⇒ same output). Not `String.hashCode()` (signed/implementation-defined).
 */
internal object Fnv1a {
    fun hash32(s: String): Long {
        val bytes = s.toByteArray(Charsets.UTF_8)
        var h = 0x811c9dc5L
        for (b in bytes) {
            // Mask to 0..255 so bytes above 0x7F are not sign-extended into the high bits.
            h = h xor (b.toLong() and 0xffL)
            h = (h * 0x01000193L) and 0xffffffffL // mask to 32 bits, keep as Long
        }
        return h
    }
}
