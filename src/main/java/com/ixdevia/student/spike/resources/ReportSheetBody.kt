/*
 * Lays out the report sheet's content: a radio-style option per label, a time note, a
 * length-capped note field and a send button. The picked option and the note text live in
 * caller-owned MutableStates, so each tap and keystroke recomposes, and the values persist after
 * the sheet closes. Tapping send calls submitReport, which maps the picked index to a code from
 * codes, reports it with the note and pos, shows a message and closes. Send stays disabled until
 * an option is picked.
 */
package com.ixdevia.student.spike.resources

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors

/** Body of the report sheet: kind options, a note field and the send button. */
internal class ReportSheetBody(
    val pos: Int?,
    val colors: BlColors,
    val r: Res,
    val codes: List<String>,
    val onClose: () -> Unit,
    val labels: List<String>,
    val kindState: MutableState<Int?>,
    val noteState: MutableState<String>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Only the options sit in this spaced Column. The text, field and button below are emitted
        // into the caller's layout.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Options are keyed by position. A null kindState means nothing is picked, and
            // submitReport maps the same index into codes.
            labels.forEachIndexed { index, label ->
                val selected = kindState.value == index
                // A picked option takes the Option variant's selected palette, and then
                // emeraldSoft replaces the first property of the copied colors.
                var surfaceColors = tactileColors(colors, TactileVariant.Option, selected)
                if (selected) {
                    surfaceColors = surfaceColors.copy(colors.emeraldSoft)
                }
                // A tap sets kindState to this index, so tapping option 2 after option 0 moves the
                // selection. Nothing here resets it back to null.
                TactileSurface(
                    onClick = { kindState.value = index },
                    colors = surfaceColors,
                    modifier = Modifier.fillMaxWidth()
                        .testTag("res-report-kind-$index"),
                    selected = selected,
                    minHeight = 52.dp,
                    role = Role.RadioButton,
                    contentPadding = PaddingValues(14.dp, 8.dp),
                    content = { ReportKindLabel(colors, label)(this) }
                )
            }
        }
        // A null pos is formatted as time 0.
        Text(
            text = ResourceCopy.reportNote(ResourceText.time(pos ?: 0)),
            color = colors.textSub,
            style = Bl.type.small
        )
        // Input is cut to 200 characters on each change, so pasting 250 characters keeps only the
        // first 200.
        CleanField(
            noteState.value,
            { noteState.value = it.take(200) },
            "ভিডিও না চললে বা তথ্যে ভুল থাকলে জানাও",
            {},
            testTag = "res-report-note",
            imeAction = ImeAction.Done
        )
        // The enabled flag uses the same null test that submitReport checks before reporting.
        CleanCta(
            "পাঠাও",
            { submitReport(pos, codes, r, onClose, kindState, noteState) },
            Modifier.fillMaxWidth(),
            enabled = kindState.value != null,
            testTag = "res-report-send"
        )
    }
}

/**
 * Reports the picked kind's code, the note and pos, then thanks the user and closes. kindState
 * and noteState are not cleared.
 */
private fun submitReport(
    pos: Int?,
    codes: List<String>,
    r: Res,
    onClose: () -> Unit,
    kindState: MutableState<Int?>,
    noteState: MutableState<String>
) {
    val index = kindState.value
    // With no pick, nothing is reported and the sheet stays open.
    if (index != null) {
        // An index outside codes is sent as "other". For example, index 3 with three codes falls
        // back to "other".
        ResourceEvents.report(
            r,
            if (index in codes.indices) codes[index] else "other",
            noteState.value,
            pos
        )
        ResourceUi.say("ধন্যবাদ! শিক্ষক দেখে ঠিক করবেন")
        // Closing happens only after the report and the message, and only when a kind was picked.
        onClose.invoke()
    }
}
