/*
 * Renders one button, tagged exam-timeup-result, as a composable RowScope lambda whose weight(1f)
 * lets it fill the row's free width; tapping it calls the caller's seeResult.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.ixdevia.student.spike.ui.clean.ExamCta

private class ExamTimeUpButton(
    private val seeResult: () -> Unit,
) : @Composable (RowScope.() -> Unit) {
    @Composable
    override fun invoke(sheetBody: RowScope) {
        with(sheetBody) {
            ExamCta("ফল দেখো", seeResult, Modifier.weight(1f), testTag = "exam-timeup-result")
        }
    }
}
