package com.ixdevia.student.spike.resources

/** Parse the verified caption file; an empty list when it is missing or cannot be parsed. */
suspend fun parseCues(media: MediaStore, cap: Caption): List<Cue> {
    val file = media.verified(cap.sha256) ?: return emptyList()
    // Catching Throwable means a missing or malformed caption file yields no cues instead of
    // failing the sheet.
    return try {
        WebVtt.parse(media.readBytes(file).toString(Charsets.UTF_8))
    } catch (_: Throwable) {
        emptyList()
    }
}
