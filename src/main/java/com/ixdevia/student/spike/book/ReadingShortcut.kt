/*
 * Gives one shortcut's chapter, optional anchor, title and page label.
 */
package com.ixdevia.student.spike.book

data class ReadingShortcut(
    val chapterId: String,
    val anchor: String?,
    val title: String,
    val pageLabel: String,
)
