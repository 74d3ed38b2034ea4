package com.ixdevia.student.spike.delivery

/** Reads one student overlay part file from [source]. */
internal suspend fun loadOverlayLines(source: PartSource, rid: String, path: String): ByteArray? =
    source.file("$rid.student", path)
