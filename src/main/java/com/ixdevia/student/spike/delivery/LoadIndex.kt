package com.ixdevia.student.spike.delivery

/** Reads an index from [source]. */
internal suspend fun loadIndex(source: PartSource, indexId: String): ByteArray? =
    source.index(indexId)
