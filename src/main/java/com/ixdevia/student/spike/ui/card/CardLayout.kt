package com.ixdevia.student.spike.ui.card

/**
 * The height the card page last reported for one slot (layout px), plus where
 * the feedback band sits inside it and the focus sequence it was measured at.
 * The optional fields are null when not reported.
 */
data class CardLayout(
  val heightPx: Int,
  val feedbackTopPx: Int?,
  val feedbackBottomPx: Int? = null,
  val focusSeq: Int? = null,
)
