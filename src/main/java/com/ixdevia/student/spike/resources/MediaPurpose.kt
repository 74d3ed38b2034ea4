package com.ixdevia.student.spike.resources

/** Purposes and their file extensions. Unknown wire strings don't decode
 *  (`of` returns null). */
enum class MediaPurpose(val wire: String, val ext: String) {
    VIDEO("video", "mp4"),
    CAPTIONS("captions", "vtt"),
    /**
     * POSTER and FIGURE share the "img" extension, so ext alone cannot tell them apart.
     */
    POSTER("poster", "img"),
    FIGURE("figure", "img"),
    SIM("sim", "html");

    companion object {
        fun of(w: String?): MediaPurpose? = entries.find { it.wire == w }
    }
}
