package com.ixdevia.student.spike.exam

import androidx.compose.runtime.Composable

import com.ixdevia.student.spike.ui.clean.ExamLeadDot

/** Per-row lead: the chapter number dot, falling back to the row position. */
@Composable
internal fun ReadinessChapterLeadContent(chapter: ChapterReady, index: Int) {
    // A null chapter number falls back to the 1-based row position, so index 0 shows 1.
    val number = chapter.number?.let { ExamText.n(it) } ?: ExamText.n(index + 1)
    ExamLeadDot(text = number)
}
