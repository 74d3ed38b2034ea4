package com.ixdevia.student.spike.delivery

/** Reads one release part file from [source]. */
internal suspend fun loadReleasePart(source: PartSource, rid: String, path: String): ByteArray? =
    source.file(rid, path)
