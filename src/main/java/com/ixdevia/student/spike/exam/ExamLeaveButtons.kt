/*
 * Renders the leave-exam prompt's two buttons as a composable RowScope lambda that a caller places
 * inside a row; both buttons clear the shared leaveState flag.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.ui.clean.ExamCta

private class ExamLeaveButtons(
    private val leaveState: MutableState<Boolean>,
    private val nav: Navigator,
) : @Composable (RowScope.() -> Unit) {
    @Composable
    override fun invoke(sheetBody: RowScope) {
        with(sheetBody) {
            ExamCta("চালিয়ে যাও", { leaveState.value = false }, Modifier.weight(1f), testTag = "exam-leave-stay")
            ExamCta("বের হও", {
                // The flag is reset before pop() runs, and weight(1f) on both buttons splits the
                // row's width evenly between them.
                leaveState.value = false
                nav.pop()
            }, Modifier.weight(1f), primary = true, testTag = "exam-leave-go")
        }
    }
}
