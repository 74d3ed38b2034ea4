/*
 * Renders the submit-confirmation prompt's two equal-width buttons as a composable RowScope lambda
 * that a caller places inside a row; either button first clears the shared submitOpen flag.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.ixdevia.student.spike.learn.engine.ExamInput
import com.ixdevia.student.spike.ui.clean.ExamCta

private class ExamSubmitButtons(
    private val submitOpen: MutableState<Boolean>,
    private val model: ExamRunModel,
) : @Composable (RowScope.() -> Unit) {
    @Composable
    override fun invoke(sheetBody: RowScope) {
        with(sheetBody) {
            ExamCta("ফিরে যাও", { submitOpen.value = false }, Modifier.weight(1f), primary = true, testTag = "exam-submit-back")
            ExamCta("জমা দাও", {
                // The flag is cleared before ExamInput.Submit reaches the model, while
                // exam-submit-back only clears it and sends nothing.
                submitOpen.value = false
                model.send(ExamInput.Submit)
            }, Modifier.weight(1f), testTag = "exam-submit-confirm")
        }
    }
}
