package com.ixdevia.student.spike.delivery

/** Reads a config manifest from [source]. */
internal suspend fun loadConfigManifest(source: PartSource, id: String): ByteArray? =
    source.configManifest(id)
