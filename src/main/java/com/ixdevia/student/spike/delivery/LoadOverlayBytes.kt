package com.ixdevia.student.spike.delivery

/** Reads the student overlay's release file from [source]. */
internal suspend fun loadOverlayBytes(source: PartSource, rid: String): ByteArray? =
    source.file("$rid.student", "student-release.json")
