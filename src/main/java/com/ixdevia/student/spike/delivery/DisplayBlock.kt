package com.ixdevia.student.spike.delivery

import com.ixdevia.student.spike.learn.course.ChapterStub

/**
 * The snapshot's display-metadata block: human-facing names for subjects, papers,
 * books, authors and chapters.
 */
data class DisplayBlock(
    val subjects: List<Pair<String, String>>,
    val papers: List<Triple<String, String, String>>,
    val books: List<DisplayBook>,
    val authors: Map<String, String>,
    val chapters: List<ChapterStub>,
) {
    /**
     * A shared instance whose lists and map are all empty; data-class equality compares contents.
     */
    companion object {
        val EMPTY = DisplayBlock(emptyList(), emptyList(), emptyList(), emptyMap(), emptyList())
    }
}
