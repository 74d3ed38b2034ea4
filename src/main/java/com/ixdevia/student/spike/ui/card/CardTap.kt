package com.ixdevia.student.spike.ui.card

/**
 * A card-originated link tap, decoded and validated by [CardTapValidator]:
 * either a draw event or a citation anchor.
 */
sealed interface CardTap {
  /**
   * code is set only for fail, mode only for view.
   */
  data class Draw(val index: Int, val ev: String, val code: String? = null, val mode: String? = null) : CardTap
  data class Cite(val anchor: String) : CardTap
}
