/*
 * Provides two small row parts that hand their work to shared components: one turns a kind into a
 * BlIcons glyph for RowLead, and the other passes a pill to FlatChip with the tab role.
 */
package com.ixdevia.student.spike.ui.clean

import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.Role
import com.ixdevia.student.spike.ui.FlatChip
import com.ixdevia.student.spike.ui.icons.BlIcons

/** The glyphs a clean row can lead with: [Out] takes something out to the phone (download). */
enum class CleanIconKind { Out }

/** A clean row's leading box carrying the glyph of [kind]. */
@Composable
fun CleanIcon(kind: CleanIconKind) {
    RowLead(
        icon = when (kind) {
            // This when has no else, so each new CleanIconKind must be mapped here before the code
            // compiles.
            CleanIconKind.Out -> BlIcons.download
        },
    )
}

/** A filter pill: one of a row of exclusive filters, tagged [testTag]. */
@Composable
fun CleanPill(label: String, selected: Boolean, testTag: String?, onClick: () -> Unit) {
    FlatChip(text = label, selected = selected, onClick = onClick, role = Role.Tab, testTag = testTag)
}
