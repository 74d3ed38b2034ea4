/*
 * Draws a heart-book icon dot tinted with the stored palette's emerald ink, as a callable taking
 * the composer and a changed bit mask, with trace events around it only while tracing runs.
 */
package com.ixdevia.student.spike.book

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.ixdevia.student.spike.ui.clean.book.IconDot
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.BlColors
import kotlin.jvm.functions.Function2

internal class PaperBookHeartIcon(
    private val colors: BlColors,
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // Only changed values whose low two bits are 10, such as 2 or 6, may skip, and only while the
    // composer reports skipping; 3 or 0 always draw.
    if ((changed and 0b11) == 2 &&
        composer.skipping
    ) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(
          428682950,
          changed,
          -1,
          "com.ixdevia.student.spike.book.PaperDetail.<anonymous>.<anonymous>.<anonymous> (ShelfScreen.kt:288)",
      )
    }
    IconDot(
        icon = BlIcons.bookHeart,
        tint = colors.emeraldInk,
    )
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
