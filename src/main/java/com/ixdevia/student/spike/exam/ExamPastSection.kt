/*
 * Shows past exam attempts under a section label, or a single empty-state meta line tagged
 * exam-past-empty when the list has no rows. Each row gets its title, subtitle and badge from
 * ExamClean, with today passed in to build the subtitle. Tapping a row opens the ExamResult route
 * for that row's examId.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.ui.clean.ExamLeadDot
import com.ixdevia.student.spike.ui.clean.ExamMeta
import com.ixdevia.student.spike.ui.clean.ExamRow
import com.ixdevia.student.spike.ui.clean.ExamSectionLabel

@Composable
internal fun ColumnScope.ExamPastSection(
    past: List<PastRow>,
    today: String,
    navigator: Navigator,
) {
    ExamSectionLabel("\u0986\u0997\u09c7\u09b0 \u09ae\u09a1\u09c7\u09b2 \u099f\u09c7\u09b8\u09cd\u099f")
    if (past.isEmpty()) {
        ExamMeta(
            "\u098f\u0996\u09a8\u09cb \u0995\u09cb\u09a8\u09cb \u09ae\u09a1\u09c7\u09b2 \u099f\u09c7\u09b8\u09cd\u099f \u09a6\u09c7\u0993\u09df\u09be \u09b9\u09df\u09a8\u09bf\u0964",
            Modifier.testTag("exam-past-empty"),
        )
    } else {
        past.forEachIndexed { i, p ->
            val meta = ExamClean.pastMeta(p, today)
            val title = ExamClean.pastTitle(p)
            ExamRow(
                title = title,
                sub = meta,
                lead = { ExamLeadDot(ExamClean.pastBadge(p), success = true) },
                onClick = { navigator.push(Route.ExamResult(p.examId)) },
                showDivider = i < past.lastIndex,
                tag = "exam-past-${p.examId}",
            )
        }
    }
}
