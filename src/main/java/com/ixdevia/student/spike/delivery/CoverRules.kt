package com.ixdevia.student.spike.delivery

import com.ixdevia.student.spike.learn.bookdata.CanonJson

/**
 * Pure cover rules: the file name, pin verification over downloaded bytes, the
 * power-of-two downsampling factor, the side-length bounds and the display-size
 * buckets.
 */
object CoverRules {
    /** Largest accepted side length in pixels. */
    const val MAX_SIDE = 2048

    /** The cache file name: `<sha256>.<ext>`, which is the pin itself. */
    fun fileName(ref: CoverRef): String = "${ref.sha256}.${ref.ext}"

    /** Pin verification over the full downloaded bytes: exact length AND exact
     *  SHA-256 (length first, digest second). */
    fun verify(ref: CoverRef, bytes: ByteArray): Boolean =
        bytes.size.toLong() == ref.bytes && CanonJson.sha256Hex(bytes) == ref.sha256

    /**
     * The largest power-of-two N such that width/N ≥ [targetWidth] — i.e. the
     * smallest decode whose result is still at least as wide as the target.
     * Clamped to ≥ 1; returns 1 for non-positive inputs.
     */
    fun sampleSize(width: Int, height: Int, targetWidth: Int): Int {
        // Height only takes part in this positivity check. Example: width 1000, target 200 gives
        // 4, a decoded width of 250.
        if (targetWidth <= 0 || width <= 0 || height <= 0) return 1
        var s = 1
        // Doubling stops at the first s where width / (2s) drops below the target.
        while (width / (s * 2) >= targetWidth) s *= 2
        return s
    }

    /** Both sides are positive and within [MAX_SIDE]. */
    fun boundsOk(width: Int, height: Int): Boolean =
        width in 1..MAX_SIDE && height in 1..MAX_SIDE

    /** Maps a target width onto the fixed bucket set: 96 / 256 / 512 px. */
    fun bucket(targetWidth: Int): Int = when {
        // Non-positive targets fall into 96. Anything above 256, even wider than 512, gets 512.
        targetWidth <= 96 -> 96
        targetWidth <= 256 -> 256
        else -> 512
    }
}
