package com.ixdevia.student.spike.exam

// Colour tone of a note.
enum class NoteTone {
  /**
   * Declaration order fixes each ordinal, so reordering changes anything that relies on ordinals.
   */
  Sky,
  Amber,
  Emerald,
  Rose,
  Neutral,
}
