/*
 * Supplies the apply and clear actions for the footer of the extra-filters sheet, and hands a new
 * BankFilters to onApply. The apply callback reads the part, topic and book selections from three
 * shared states when it is tapped, not when it is composed, so the latest toggles are used. Both
 * callbacks are cached in the composer. The apply callback is rebuilt when onApply, current or any
 * of the three states changes. The clear callback is rebuilt only when onApply or current changes,
 * because it reads none of the states.
 */
package com.ixdevia.student.spike.bank

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class MoreFilterSheet1_1(
    private val onApply: (BankFilters) -> Unit,
    private val current: BankFilters,
    private val parts: MutableState<List<String>>,
    private val topics: MutableState<List<String>>,
    private val books: MutableState<List<String>>
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(sheetFrame: ColumnScope, sheetComposer: Composer, sheetFrameRevision: Int) {
        if ((sheetFrameRevision and 0x11) == 16 && sheetComposer.skipping) {
            sheetComposer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                392602885,
                sheetFrameRevision,
                -1,
                "com.ixdevia.student.spike.bank.MoreFilterSheet.<anonymous>.<anonymous> (BankSheets.kt:234)"
            )
        }
        sheetComposer.startReplaceGroup(-1224400529)
        // current is compared by instance, so an equal but new BankFilters still rebuilds the
        // callback.
        val applyInvalid = sheetComposer.changed(onApply) or sheetComposer.changedInstance(current) or
            sheetComposer.changed(parts) or sheetComposer.changed(topics) or sheetComposer.changed(books)
        var onApplyClick = sheetComposer.rememberedValue()
        if (applyInvalid || onApplyClick === Composer.Empty) {
            onApplyClick = { applyMoreFilters(onApply, current, parts, topics, books) }
            sheetComposer.updateRememberedValue(onApplyClick)
        }
        sheetComposer.endReplaceGroup()
        sheetComposer.startReplaceGroup(-1633490746)
        val clearInvalid = sheetComposer.changed(onApply) or sheetComposer.changedInstance(current)
        var onClearClick = sheetComposer.rememberedValue()
        if (clearInvalid || onClearClick === Composer.Empty) {
            onClearClick = { applyWithoutMore(onApply, current) }
            sheetComposer.updateRememberedValue(onClearClick)
        }
        sheetComposer.endReplaceGroup()
        ApplyFooter(
            onApplyClick as () -> Unit,
            onClearClick as () -> Unit,
            "bank-more-sheet",
            sheetComposer,
            384
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    private fun applyMoreFilters(
        onApply: (BankFilters) -> Unit,
        current: BankFilters,
        parts: MutableState<List<String>>,
        topics: MutableState<List<String>>,
        books: MutableState<List<String>>
    ) {
        // Keep the selected parts in the order of BankCopy.PARTS
        val objects = BankCopy.PARTS
        // Only values that appear in BankCopy.PARTS are kept; if PARTS were [a, b, c] and parts
        // held [c, z, a], the result would be [a, c].
        val collection = ArrayList<String>()
        for (element in objects) {
            if (element in parts.value) {
                collection.add(element)
            }
        }
        // Topics and books pass through in the order they were toggled, with no reordering or
        // filtering.
        onApply.invoke(
            current.copy(
                parts = collection,
                topics = topics.value,
                books = books.value
            )
        )
    }

    private fun applyWithoutMore(onApply: (BankFilters) -> Unit, current: BankFilters) {
        // Only forwards the result of withoutMore on the current filters to onApply.
        onApply.invoke(current.withoutMore())
    }
}
