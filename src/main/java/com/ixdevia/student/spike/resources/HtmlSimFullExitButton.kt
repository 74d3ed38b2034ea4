/*
 * Supplies the fullscreen simulation's header as a composable function object; invoking it with
 * the header row draws one tagged close button that calls the stored onClose.
 */
package com.ixdevia.student.spike.resources

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.icons.BlIcons

/** Header content of the fullscreen simulation: the close button. */
internal class HtmlSimFullExitButton(
    private val onClose: () -> Unit,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(boialHeader: RowScope) {
        // The RowScope argument goes unused, so the calling row places the button.
        BlIconButton(
            BlIcons.x,
            "সিমুলেশন বন্ধ করো",
            onClose,
            Modifier.testTag("res-html-exit"),
        )
    }
}
