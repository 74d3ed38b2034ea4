package com.ixdevia.student.spike.book

/**
 * Recent reading shortcuts plus the ids of pages already read.
 */
data class ReadingShortcutsData(
    val recent: List<ReadingShortcut> = emptyList(),
    val readPages: Set<String> = emptySet(),
)
