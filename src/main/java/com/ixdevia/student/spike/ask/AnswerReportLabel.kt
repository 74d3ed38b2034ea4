/*
 * Shows a report reason's label as one full-width bold line in textMain and the label type style.
 * The invoke operator is an extension on ColumnScope, so it can only be called where a ColumnScope
 * receiver is in scope.
 */
package com.ixdevia.student.spike.ask

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors

/** 回報原因的標籤：一行文字，填滿寬度、textMain 色、粗體、label 字級。 */
internal class AnswerReportLabel(
    private val reason: AnswerReportReason,
    private val colors: BlColors
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            reason.label, color = colors.textMain, fontWeight = FontWeight.Bold,
            style = Bl.type.label, modifier = Modifier.fillMaxWidth()
        )
    }
}
