/*
 * Lays out the two buttons of a confirm sheet: a ghost cancel button that calls onDismiss, and a
 * destructive button labelled with confirm that calls onConfirm.
 */
package com.ixdevia.student.spike.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.ixdevia.student.spike.ui.clean.book.CleanCta

/** Cancel / confirm CTA row of a confirm sheet. */
private class ConfirmSheetButtons(
    private val onDismiss: () -> Unit,
    private val tag: String,
    private val confirm: String,
    private val onConfirm: () -> Unit,
) {
    /**
     * The RowScope receiver makes weight available. Both buttons take weight 1f, so they split the
     * row width evenly.
     */
    @Composable
    operator fun RowScope.invoke() {
        // Test tags come from tag. For example, tag "reset" gives "reset-cancel" and
        // "reset-confirm".
        CleanCta(
            "থাক",
            onDismiss,
            Modifier.weight(1f),
            ghost = true,
            testTag = "$tag-cancel",
        )
        CleanCta(
            confirm,
            onConfirm,
            Modifier.weight(1f),
            destructive = true,
            testTag = "$tag-confirm",
        )
    }
}
