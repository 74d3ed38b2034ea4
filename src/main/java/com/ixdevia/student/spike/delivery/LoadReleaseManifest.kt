package com.ixdevia.student.spike.delivery

/** Reads a release manifest from [source]. */
internal suspend fun loadReleaseManifest(source: PartSource, rid: String): ByteArray? =
    source.manifest(rid)
