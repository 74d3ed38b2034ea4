package com.ixdevia.student.spike.learn.book

/** Per-question UI state. */
data class CardState(
  val kind: String? = null,
  val revealed: Boolean = false,
  val optionStates: Map<String, String> = emptyMap(),
  val solutionShown: Int = -1,
  val currentPart: String? = null,
  val doneParts: Set<String> = emptySet(),
  val revealedParts: List<String>? = null,
  val panels: List<CardPanel> = emptyList(),
  val unreviewed: Boolean = false,
  val mock: Boolean = false
)
