/*
 * Renders a Compose bottom sheet where the user picks one report kind from a list, can type an
 * optional note, and submits. ReportSheet owns two pieces of saveable state: the selected kind's
 * name and the note text. The kind rows write the name, and the text field writes the note through
 * ReportForm.clampNote. The counter, the selection marks and the submit button read that state. On
 * submit, the stored name is matched back to a ReportKind from kinds and passed with
 * ReportForm.submittedNote(note) to onSubmit, while RadioDot draws each row's selection mark.
 */
package com.ixdevia.student.spike.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.ui.TactileButton
import com.ixdevia.student.spike.ui.sheet.BlSheet
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * The report bottom sheet: a [BlSheet] with the target label, a single-choice kind
 * group, an optional note box with a character counter, and a 48-dp submit button.
 * Submit hands the chosen kind and the note to [onSubmit]; it is disabled until a
 * kind from [kinds] is selected.
 */
@Composable
fun ReportSheet(
    targetLabel: String,
    kinds: List<ReportKind>,
    onSubmit: (ReportKind, String?) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = Bl.colors
    // Holds the kind's name rather than the ReportKind, and the name is matched against kinds on
    // every recomposition. If kinds later lacks that name, no row shows as selected and submit is
    // disabled. The start value comes from ReportForm.initialKind(kinds), which may be null.
    var selected by rememberSaveable { mutableStateOf(ReportForm.initialKind(kinds)?.name) }
    // The note starts empty, which is what shows the placeholder below.
    var note by rememberSaveable { mutableStateOf("") }

    BlSheet(onDismiss = onDismiss, testTag = "report-sheet") {
        // verticalScroll lets a long kind list plus the note box scroll inside the sheet.
        // navigationBarsPadding keeps the button and final spacer clear of the system navigation
        // bar.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Title row: the heading + the label of the reported entry.
            Text(
                text = "\u09ad\u09c1\u09b2 \u09ae\u09a8\u09c7 \u09b9\u099a\u09cd\u099b\u09c7?",
                style = Bl.type.title,
                fontWeight = FontWeight.Bold,
                color = colors.textMain,
                modifier = Modifier.semantics { heading() },
            )
            Text(
                text = targetLabel,
                style = Bl.type.body,
                color = colors.textSub,
                modifier = Modifier.testTag("report-target"),
            )

            // The kind group — a single-choice radio group, 48dp rows.
            Column(
                Modifier
                    .fillMaxWidth()
                    .selectableGroup()
                    .semantics { contentDescription = "\u0995\u09c0 \u09a7\u09b0\u09a8\u09c7\u09b0 \u09ad\u09c1\u09b2" },
            ) {
                // Each row's selection is found by comparing kind.name with selected. If two kinds
                // shared a name, both rows would look selected, and submit would take the first
                // match.
                kinds.forEach { kind ->
                    val isSelected = selected == kind.name
                    // selectable with Role.RadioButton, inside the parent selectableGroup, exposes
                    // radio semantics to accessibility services. The 48dp minimum height sets the
                    // touch target, and tapping an already selected row just stores the same name
                    // again.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("report-kind-${kind.code}")
                            .selectable(
                                selected = isSelected,
                                onClick = { selected = kind.name },
                                role = Role.RadioButton,
                            )
                            .semantics {
                                // Replaces the default spoken selection state with one of two
                                // fixed strings, chosen by isSelected for this row.
                                stateDescription = if (isSelected) {
                                    "\u09ac\u09c7\u099b\u09c7 \u09a8\u09c7\u0993\u09df\u09be \u09b9\u09df\u09c7\u099b\u09c7"
                                } else {
                                    "\u09ac\u09c7\u099b\u09c7 \u09a8\u09c7\u0993\u09df\u09be \u09b9\u09df\u09a8\u09bf"
                                }
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The dot is purely visual; the whole Row carries the click and the
                        // semantics.
                        RadioDot(selected = isSelected)
                        Spacer(Modifier.width(12.dp))
                        // Three different properties serve three roles here: the label comes from
                        // ReportCopy.kind, the test tag uses kind.code, and selection uses
                        // kind.name.
                        Text(text = ReportCopy.kind(kind), style = Bl.type.body, color = colors.textMain)
                    }
                }
            }

            // The note — a BasicTextField in the themed inner box.
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 96.dp)
                    .background(colors.innerBox, RoundedCornerShape(12.dp))
                    .border(1.dp, colors.innerBorder, RoundedCornerShape(12.dp))
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Box draws later children on top, so the text field lies over this placeholder.
                // The placeholder vanishes as soon as the note holds one character.
                if (note.isEmpty()) {
                    Text(
                        "\u0995\u09c0 \u09ad\u09c1\u09b2 \u09ae\u09a8\u09c7 \u09b9\u099a\u09cd\u099b\u09c7 \u09b2\u09c7\u0996\u09cb (\u0987\u099a\u09cd\u099b\u09be \u09b9\u09b2\u09c7)",
                        style = Bl.type.body,
                        color = colors.textSub,
                    )
                }
                // Every edit goes through ReportForm.clampNote before it is stored, so the field
                // only ever shows what clampNote returned.
                BasicTextField(
                    value = note,
                    onValueChange = { note = ReportForm.clampNote(it) },
                    textStyle = Bl.type.body.copy(color = colors.textMain),
                    cursorBrush = SolidColor(colors.textMain),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("report-note")
                        .semantics {
                            // Uses the same text as the placeholder, so a screen reader can still
                            // announce the prompt after typing hides it.
                            contentDescription =
                                "\u0995\u09c0 \u09ad\u09c1\u09b2 \u09ae\u09a8\u09c7 \u09b9\u099a\u09cd\u099b\u09c7 \u09b2\u09c7\u0996\u09cb (\u0987\u099a\u09cd\u099b\u09be \u09b9\u09b2\u09c7)"
                        },
                )
            }
            // The count comes from ReportForm.noteLength(note) rather than note.length, formatted
            // by ReportCopy.counter. align(Alignment.End) right-aligns it within the Column.
            Text(
                text = ReportCopy.counter(ReportForm.noteLength(note)),
                style = Bl.type.small,
                color = colors.textSub,
                modifier = Modifier.align(Alignment.End).testTag("report-counter"),
            )

            // Both enabled and onClick look up selected in kinds. If no kind matches, the early
            // return means onSubmit is never called, so it only receives a kind from kinds. The
            // note it receives is whatever submittedNote returns, possibly null. This sheet never
            // calls onDismiss itself after submitting.
            TactileButton(
                text = "\u099c\u09ae\u09be \u09a6\u09be\u0993",
                onClick = {
                    val kind = kinds.firstOrNull { it.name == selected } ?: return@TactileButton
                    onSubmit(kind, ReportForm.submittedNote(note))
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = kinds.any { it.name == selected },
                testTag = "report-submit",
            )
            // Leaves a small gap below the button at the end of the scrolled content.
            Spacer(Modifier.height(8.dp))
        }
    }
}

/** A ring radio glyph, with a filled disc when selected. */
@Composable
private fun RadioDot(selected: Boolean) {
    // RadioDot draws a 20dp circle with a 2dp ring, coloured emerald when selected and emptyStroke
    // otherwise.
    val colors = Bl.colors
    Box(
        Modifier
            .size(20.dp)
            .border(2.dp, if (selected) colors.emerald else colors.emptyStroke, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The 10dp disc is centred by contentAlignment. That leaves (20 − 10) / 2 = 5dp on each
        // side, of which 2dp is ring and 3dp is gap.
        if (selected) Box(Modifier.size(10.dp).background(colors.emerald, CircleShape))
    }
}
