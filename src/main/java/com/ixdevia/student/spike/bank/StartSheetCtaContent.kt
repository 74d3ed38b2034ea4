package com.ixdevia.student.spike.bank

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.ixdevia.student.spike.ui.clean.ExamCta
import com.ixdevia.student.spike.ui.icons.BlIcons

/**
 * The pre-start sheet's actions: the start CTA when there is one, and an
 * outlined cancel button.
 */
internal class StartSheetCtaContent(
    private val ui: StartSheetUi,
    private val onStart: () -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
    // With no cta text there is no start button, and cancel is the only action.
    if (ui.cta != null) {
        ExamCta(
            text = ui.cta,
            onClick = onStart,
            icon = BlIcons.play,
            testTag = "${ui.tag}-start",
        )
    }
    // Cancel always shows. Both tags come from ui.tag, e.g. "<tag>-start" and "<tag>-cancel".
    ExamCta(text = "থাক", onClick = onDismiss, secondary = true, testTag = "${ui.tag}-cancel")
    }
}
