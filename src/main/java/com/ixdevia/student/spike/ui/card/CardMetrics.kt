package com.ixdevia.student.spike.ui.card

/**
 * The page's geometry report: content height, the feedback band's top and
 * bottom in the page's content coordinates, and the focus sequence. null
 * fields mean the value was absent or invalid.
 */
internal data class CardMetrics(
  val height: Double,
  val focusTop: Double? = null,
  val focusBottom: Double? = null,
  val seq: Int? = null,
)
