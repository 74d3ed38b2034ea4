/*
 * Draws the cover of one book of a paper, with the listen overlay on and the stored refresh value
 * passed through, as a callable taking the composer and a changed bit mask; trace events bracket
 * the draw only while tracing runs.
 */
package com.ixdevia.student.spike.book

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.jvm.functions.Function2

internal class PaperBookCover(
    private val book: ShelfBook,
    private val paper: ShelfPaper,
    private val refresh: Any?,
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // Skips the group only when the low two bits equal 2 and the composer is skipping: changed 2
    // skips, while 3 or 0 draws.
    if ((changed and 0b11) == 2 &&
        composer.skipping
    ) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(
          -691549617,
          changed,
          -1,
          "com.ixdevia.student.spike.book.PaperDetail.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ShelfScreen.kt:310)",
      )
    }
    // The width works out to 22 times 2, so 44 dp.
    ShelfCover(
        book = book,
        paper = paper,
        modifier = Modifier.width(22f.times(2f).dp),
        overlayListen = true,
        refresh = refresh,
    )
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
