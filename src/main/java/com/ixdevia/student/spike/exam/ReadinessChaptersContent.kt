/*
 * Shows the chapters tile: a section label, then one ExamRow per chapter with a numbered lead dot,
 * a meta line from ExamClean.chapterMeta and a 56 dp bar of the chapter's closed coverage share.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.ui.clean.ExamBar
import com.ixdevia.student.spike.ui.clean.ExamRow
import com.ixdevia.student.spike.ui.clean.ExamSectionLabel

/** Chapters tile: one ExamRow per chapter, each with its closed share. */
@Composable
internal fun ColumnScope.ReadinessChaptersContent(chapters: List<ChapterReady>) {
    ExamSectionLabel(title = "অধ্যায় ধরে")
    // Every row but the last gets a divider. With one chapter, lastIndex is 0, so no divider is
    // drawn. An empty list draws only the label.
    chapters.forEachIndexed { index, chapter ->
        val chapterId = chapter.chapterId
        // Both test tags embed chapterId, so two chapters with the same id would get the same
        // tags.
        ExamRow(
            title = chapter.title,
            sub = ExamClean.chapterMeta(chapter),
            lead = { ReadinessChapterLeadContent(chapter, index) },
            trailing = { Box(Modifier.width(56.dp)) { ExamBar(chapter.coverage.closedShare(), height = 6.dp) } },
            showDivider = index < chapters.lastIndex,
            tag = "readiness-chapter-$chapterId",
            subTag = "readiness-chapter-$chapterId-line",
        )
    }
}
