/*
 * Plain data record of numeric values, string tokens and an equal flag, compared field by field.
 */
package com.ixdevia.student.spike.ask

data class AskSig(
    val values: List<Double>,
    val tokens: List<String>,
    val equal: Boolean,
)
