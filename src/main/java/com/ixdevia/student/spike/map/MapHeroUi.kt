package com.ixdevia.student.spike.map

/**
 * The Map's hero: today's one action, with the completion progress ([closed] of [total]) and the calm line.
 */
internal data class MapHeroUi(
    val practice: Boolean,
    val closed: Int,
    val total: Int,
    val line: String,
    /** What the button does and how to word it. The CTA's text is derived from this (see [cta]), so the button and its
     *  label can never disagree. */
    val action: MapHeroAction,
) {
    /**
     * With total 0, this gives 0f rather than the NaN of 0f / 0. Example: 3 of 4 is 0.75.
     */
    val fraction: Float get() = if (total > 0) closed.toFloat() / total else 0f
    /**
     * Multiplying before dividing keeps small ratios from becoming 0. Integer division truncates:
     * 2 of 3 is 66, not 67.
     */
    val percent: Int get() = if (total > 0) closed * 100 / total else 0
    // Derived from [action] via [MapCopy.heroCta], not stored.
    val cta: String get() = MapCopy.heroCta(action)
}
