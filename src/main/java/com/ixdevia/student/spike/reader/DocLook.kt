package com.ixdevia.student.spike.reader

/**
 * Equal field values make equal looks, so an unchanged look compares equal.
 */
data class DocLook(
    val dark: Boolean,
    val scale: Float,
    val reduceMotion: Boolean,
    /** Text-size multiplier; defaults to 1. */
    val textSize: Float = 1f,
)
