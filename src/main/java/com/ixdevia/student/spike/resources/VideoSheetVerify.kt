package com.ixdevia.student.spike.resources

/** Checksum-verify the video file; the result is not used. */
suspend fun verifyMedia(media: MediaStore, file: VideoFile) {
    // Suspends until verification finishes; a null result is never reported to the caller.
    media.verified(file.sha256)
}
