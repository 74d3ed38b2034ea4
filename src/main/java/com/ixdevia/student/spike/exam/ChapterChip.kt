package com.ixdevia.student.spike.exam

/** One chapter chip of the exam selector: the chapter's topic ids and how many of them are chosen. */
data class ChapterChip(
    val chapterId: String,
    val title: String,
    val topicIds: List<String>,
    val chosen: Int,
) {
    /** Every topic of the chapter is chosen. */
    val all: Boolean get() = topicIds.isNotEmpty() && chosen >= topicIds.size

    /** At least one topic of the chapter is chosen. */
    val some: Boolean get() = chosen > 0
}
