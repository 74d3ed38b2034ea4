package com.ixdevia.student.spike.delivery

/** Reads one config part file from [source]. */
internal suspend fun loadConfigFile(source: PartSource, id: String, path: String): ByteArray? =
    source.configFile(id, path)
