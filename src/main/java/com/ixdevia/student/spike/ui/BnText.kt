/*
 * Top-level Bangla text helpers that pass their arguments unchanged to the same-named functions in
 * the learn.text package.
 */
package com.ixdevia.student.spike.ui

fun bnDigits(s: String): String = com.ixdevia.student.spike.learn.text.bnDigits(s)

fun bnCanon(s: String): String = com.ixdevia.student.spike.learn.text.bnCanon(s)

fun bnNumber(value: Double, decimals: Int): String = com.ixdevia.student.spike.learn.text.bnNumber(value, decimals)

fun minutesText(m: Int): String = com.ixdevia.student.spike.learn.text.minutesText(m)
