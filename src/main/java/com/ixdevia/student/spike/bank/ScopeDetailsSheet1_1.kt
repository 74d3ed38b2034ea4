/*
 * Fills the scope-details sheet with a single ExamCta button whose tap calls onDismiss; no state
 * is read or written here.
 */
package com.ixdevia.student.spike.bank

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.ixdevia.student.spike.ui.clean.ExamCta

internal class ScopeDetailsSheet1_1(private val onDismiss: () -> Unit) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(sheetFrame: ColumnScope, sheetComposer: Composer, sheetFrameRevision: Int) {
        // The body is skipped outright when the masked revision bits equal 16 and the composer
        // allows skipping.
        if ((sheetFrameRevision and 0x11) == 16 && sheetComposer.skipping) {
            sheetComposer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                2079349968,
                sheetFrameRevision,
                -1,
                "com.ixdevia.student.spike.bank.ScopeDetailsSheet.<anonymous>.<anonymous> (BankSheets.kt:269)"
            )
        }
        // Only the onDismiss callback comes from this class; the label, the tag and the remaining
        // arguments are fixed.
        ExamCta("বুঝেছি", this.onDismiss, null, true, false, false, null, null, "bank-scope-sheet-close", null, sheetComposer, 100666374, 756)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
