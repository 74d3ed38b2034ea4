/*
 * Draws BookBadges for one stored book inside a row, as a callable that takes the row scope, the
 * composer and a changed bit mask, and brackets the draw with trace events only while a trace is
 * in progress.
 */
package com.ixdevia.student.spike.book

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function3

internal class PaperBookBadgesRow(
    private val book: ShelfBook,
) : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
      scope: RowScope,
      composer: Composer,
      changed: Int,
  ) {
    // Skips only when bit 4 is set and bit 0 is clear while the composer is skipping: changed 16
    // masks to 16 and skips, but 17 masks to 17 and redraws.
    if ((changed and 0b10001) == 16 &&
        composer.skipping
    ) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(
          -1811373455,
          changed,
          -1,
          "com.ixdevia.student.spike.book.PaperDetail.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ShelfScreen.kt:311)",
      )
    }
    BookBadges(book = book)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
