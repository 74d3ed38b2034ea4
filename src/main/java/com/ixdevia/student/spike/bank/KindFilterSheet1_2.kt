/*
 * Renders one toggle row for each key of BankCopy.KIND_LABELS as the body of a column-scoped
 * sheet, and flips that kind in the shared kinds state when its row is tapped. Each row's tap
 * callback is cached in the composer across recompositions. Writing a new list into kinds is what
 * makes the rows re-read their checked state.
 */
package com.ixdevia.student.spike.bank

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class KindFilterSheet1_2(private val counts: Map<String, Int>, private val kinds: MutableState<List<String>>) : Function3<ColumnScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(sheetFrame: ColumnScope, sheetComposer: Composer, sheetFrameRevision: Int) {
        // When the masked revision bits equal 16 and the composer reports it may skip, the whole
        // group is skipped and no row is redrawn.
        if ((sheetFrameRevision and 0x11) == 16 && sheetComposer.skipping) {
            sheetComposer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -663840923,
                sheetFrameRevision,
                -1,
                "com.ixdevia.student.spike.bank.KindFilterSheet.<anonymous>.<anonymous> (BankSheets.kt:220)"
            )
        }
        for (kind in BankCopy.KIND_LABELS.keys) {
            // Toggle callback is remembered and only re-created when the state or kind changes
            sheetComposer.startReplaceGroup(-1633490746)
            // The non-short-circuit or makes both changed checks run every time; each one reads
            // and records its own slot, so skipping one would shift the slots read after it.
            val invalid = sheetComposer.changed(kinds) or sheetComposer.changed(kind)
            var onToggle = sheetComposer.rememberedValue()
            if (invalid || onToggle === Composer.Empty) {
                onToggle = { toggleKind(kind, kinds) }
                sheetComposer.updateRememberedValue(onToggle)
            }
            sheetComposer.endReplaceGroup()
            ToggleRow(
                BankCopy.KIND_LABELS.getValue(kind),
                counts[kind],
                kind in kinds.value,
                onToggle as () -> Unit,
                "bank-kind-$kind",
                false,
                sheetComposer,
                0,
                32
            )
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    /**
     * Builds a new list instead of mutating the old one, so a kind is never added twice; e.g. [x]
     * then tapping y gives [x, y], and tapping x again gives [y].
     */
    private fun toggleKind(kind: String, kinds: MutableState<List<String>>) {
        kinds.value =
            if (kind in kinds.value) {
                kinds.value - kind
            } else {
                kinds.value + kind
            }
    }
}
