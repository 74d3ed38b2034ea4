package com.ixdevia.student.spike.resources

import java.io.File

/** Verified file used when starting. */
suspend fun verifiedFile(media: MediaStore, file: VideoFile): File? = media.verified(file.sha256)
