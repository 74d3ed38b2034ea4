package com.ixdevia.student.spike.delivery

import java.io.File

/** An installed part: its catalogue row plus the extracted directory. */
data class InstalledPart(
    val entry: CatalogueEntry,
    val directory: File,
    val installedAt: Long,
)
