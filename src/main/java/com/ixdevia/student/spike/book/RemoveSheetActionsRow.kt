package com.ixdevia.student.spike.book

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ixdevia.student.spike.ui.clean.CleanCta

/**
 * The cancel / confirm buttons of the remove sheet, the content of its `CleanCtaRow`. Each
 * [CleanCta] takes `weight(1f)` so the two split the row.
 */
internal fun RemoveSheetActionsRow(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
): @Composable RowScope.() -> Unit = {
    CleanCta(
        text = "থাক",
        onClick = onDismiss,
        modifier = Modifier.weight(1.0f),
        enabled = true,
        testTag = "remove-cancel",
    )
    CleanCta(
        text = "সরাও",
        onClick = onConfirm,
        modifier = Modifier.weight(1.0f),
        testTag = "remove-confirm",
    )
}
