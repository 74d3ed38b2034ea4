/*
 * Renders the exam-format picker inside a column: a section label, then FormatRows with the
 * availability map and rules passed on unchanged. Selecting a row pushes an ExamSetup route
 * carrying that format's code.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.config.ExamRules
import com.ixdevia.student.spike.learn.engine.ExamAvailability
import com.ixdevia.student.spike.learn.engine.ExamFormat
import com.ixdevia.student.spike.ui.clean.ExamSectionLabel

@Composable
internal fun ColumnScope.ExamFormatSection(
    avail: Map<ExamFormat, ExamAvailability>,
    rules: ExamRules,
    navigator: Navigator,
) {
    ExamSectionLabel("\u09ae\u09a1\u09c7\u09b2 \u099f\u09c7\u09b8\u09cd\u099f \u09ac\u09c7\u099b\u09c7 \u09a8\u09be\u0993")
    FormatRows(avail, rules) { f -> navigator.push(Route.ExamSetup(f.code)) }
}
