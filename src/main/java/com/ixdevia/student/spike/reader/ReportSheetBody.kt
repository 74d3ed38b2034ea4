/*
 * Renders the report sheet's content into the caller's column: one radio-style option per
 * ReaderReportKind, an optional note field and a send button. The chosen kind and the note are
 * kept in the two MutableState holders that the caller passes in, so the caller can read or reset
 * them. The send callback gets them only once a kind has been chosen.
 */
package com.ixdevia.student.spike.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.ui.TactileSurface
import com.ixdevia.student.spike.ui.TactileVariant
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.CleanField
import com.ixdevia.student.spike.ui.tactileColors
import com.ixdevia.student.spike.ui.theme.BlColors

internal class ReportSheetBody(
    private val colors: BlColors,
    private val kindState: MutableState<ReaderReportKind?>,
    private val noteState: MutableState<String>,
    private val onSend: (ReaderReportKind, String) -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Options appear in the declaration order of ReaderReportKind.entries. Each test tag
            // uses the lowercased enum name, so the tags stay stable as long as the enum names do.
            ReaderReportKind.entries.forEach { kind ->
                val selected = kindState.value == kind
                // Tapping an option replaces the single selected kind, which gives radio
                // behaviour. Tapping the selected option again keeps it selected, so the sheet
                // offers no way back to null.
                TactileSurface(
                    onClick = { kindState.value = kind },
                    colors =
                        tactileColors(colors, TactileVariant.Option, selected = selected).let {
                            // The selected option gets the soft emerald fill.
                            if (selected) it.copy(colors.emeraldSoft) else it
                        },
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .testTag("report-kind-${kind.name.lowercase()}"),
                    selected = selected,
                    minHeight = 58.dp,
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                    role = Role.RadioButton,
                ) {
                    ReaderReportKindLabel(kind, colors)
                }
            }
        }
        // Input is cut to its first 400 characters on every change, so pasting a longer text keeps
        // only its start. The Done action does nothing.
        CleanField(
            value = noteState.value,
            onValueChange = { noteState.value = it.take(400) },
            placeholder = "চাইলে একটু লেখো (ঐচ্ছিক)",
            onSubmit = {},
            testTag = "report-note",
            imeAction = ImeAction.Done,
        )
        // The button stays disabled until a kind is picked, and the let guard repeats that null
        // check inside the click handler.
        CleanCta(
            text = "পাঠাও",
            onClick = {
                kindState.value?.let { onSend(it, noteState.value) }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = kindState.value != null,
            testTag = "report-send",
        )
    }
}
