package com.ixdevia.student.spike.ui

/**
 * The colour tone of a milestone.
 */
enum class MilestoneTone { Emerald, Amber }
