/*
 * Draws a section label, then one row per exam format in the fixed order MCQ, CQ, WRITTEN. Each
 * row gets its title from ExamClean.formatRowTitle and a trailing lock icon.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.learn.engine.ExamFormat
import com.ixdevia.student.spike.ui.clean.ExamIcons
import com.ixdevia.student.spike.ui.clean.ExamLeadIcon
import com.ixdevia.student.spike.ui.clean.ExamRow
import com.ixdevia.student.spike.ui.clean.ExamSectionLabel

@Composable
private fun ColumnScope.ExamFormatRows() {
    ExamSectionLabel("মডেল টেস্ট বেছে নাও")
    val formats = listOf(ExamFormat.MCQ, ExamFormat.CQ, ExamFormat.WRITTEN)
    // showDivider is true for every row except the last: indices 0 and 1 get a divider, index 2
    // does not. Each tag embeds the format's code.
    formats.forEachIndexed { index, format ->
        ExamRow(
            title = ExamClean.formatRowTitle(format),
            trailing = {
                ExamLeadIcon(ExamIcons.lock)
            },
            showDivider = index < formats.lastIndex,
            tag = "exam-format-${format.code}",
        )
    }
}
