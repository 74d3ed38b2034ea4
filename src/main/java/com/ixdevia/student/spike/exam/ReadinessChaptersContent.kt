package com.ixdevia.student.spike.exam

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.ixdevia.student.spike.ui.clean.ExamRow
import com.ixdevia.student.spike.ui.clean.ExamSectionLabel

/** Chapters tile: one ExamRow per chapter, each with its closed share. */
@Composable
internal fun ColumnScope.ReadinessChaptersContent(chapters: List<ChapterReady>) {
    ExamSectionLabel(title = "অধ্যায় ধরে")
    // An empty list draws only the section label.
    chapters.forEachIndexed { index, chapter ->
        val chapterId = chapter.chapterId
        // The divider is dropped only on the last row. The tags embed chapterId, so duplicate ids
        // would give two rows the same tag.
        ExamRow(
            title = chapter.title,
            meta = ExamClean.chapterMeta(chapter),
            leading = { ReadinessChapterLeadContent(chapter, index) },
            share = closedShare(chapter.coverage),
            divider = index < chapters.lastIndex,
            tag = "readiness-chapter-$chapterId",
            lineTag = "readiness-chapter-$chapterId-line",
        )
    }
}
