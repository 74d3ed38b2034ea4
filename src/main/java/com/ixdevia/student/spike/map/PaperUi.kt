package com.ixdevia.student.spike.map

/**
 * One paper section with its chapter rows.
 */
data class PaperUi(
    val paperId: String,
    val title: String,
    val chapters: List<ChapterRowUi>,
)
