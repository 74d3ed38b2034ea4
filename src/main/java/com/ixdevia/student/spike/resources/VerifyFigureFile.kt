package com.ixdevia.student.spike.resources

import java.io.File

/**
 * Returns the local file stored for the figure's content hash, as verified
 * by the [MediaStore].
 */
internal suspend fun verifyFigureFile(media: MediaStore, ref: MediaRef): File? =
    media.verified(ref.sha256)
