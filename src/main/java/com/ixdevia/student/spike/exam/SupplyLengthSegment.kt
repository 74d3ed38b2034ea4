/*
 * Shows the question-count section: first a label, which carries the available count when a supply
 * probe exists and the supply is positive. Below it is a segmented control of the length options
 * returned by BookExam.lengthOptions. Picking a segment writes its length into the shared length
 * state. When a probe is present, lengths above the supply are disabled and their label is swapped
 * for a separate note.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.ixdevia.student.spike.ui.clean.ExamMeta
import com.ixdevia.student.spike.ui.clean.ExamSectionLabel
import com.ixdevia.student.spike.ui.clean.ExamSegmented

internal class SupplyLengthSegment(
    val probe: SetupSupply?,
    val supply: Int,
    val offered: List<Int>,
    val effectiveLength: Int,
    val lengthDelegate: MutableIntState,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        val trailing: (@Composable () -> Unit)? = if (probe != null && supply > 0) {
            { ExamMeta("%s\u099F\u09BF \u0986\u099B\u09C7".format(ExamText.n(supply))) }
        } else {
            null
        }
        ExamSectionLabel(
            title = "\u09AA\u09CD\u09B0\u09B6\u09CD\u09A8 \u0995\u09DF\u099F\u09BF",
            trailing = trailing,
            tag = "setup-supply",
        )
        val lengthOptions = remember(offered, supply) {
            BookExam.lengthOptions(offered, supply)
        }
        val options = lengthOptions.map { len -> len to "%s\u099F\u09BF".format(ExamText.n(len)) }
        // A non-positive length, for example -1, maps to null, so no segment is shown as selected.
        val selected = effectiveLength.takeIf { it > 0 }
        val onSelect = remember(lengthDelegate) {
            { len: Int ->
                lengthDelegate.intValue = len
            }
        }
        // Without a supply probe every length is allowed
        val enabled = remember(probe, supply) {
            { len: Int -> probe == null || len <= supply }
        }
        // The tag lambda captures nothing, so it is remembered without keys and built only once.
        val tagFor = remember {
            { len: Int -> "setup-length-$len" }
        }
        val lockedNote = remember {
            { len: Int, available: Boolean ->
                if (available) {
                    null
                } else {
                    "%s\u099F\u09BF \u00B7 \u09AA\u09CD\u09B0\u09B6\u09CD\u09A8 \u0995\u09AE".format(ExamText.n(len))
                }
            }
        }
        // Each option's label passes through lockedNote. With supply 12, length 20 is disabled and
        // shows the note text instead, while length 10 keeps its normal label.
        ExamSegmented(
            options = options,
            selected = selected,
            onSelect = onSelect,
            optionTag = tagFor,
            optionLabel = { len, label -> lockedNote(len, enabled(len)) ?: label },
            enabled = enabled,
        )
    }
}
