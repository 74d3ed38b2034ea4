package com.ixdevia.student.spike.learn.text

import com.ixdevia.student.spike.learn.expr.NumberFormat
import java.text.Normalizer

/**
 * Shared Bangla text helpers for the learn layer: canonical Bangla
 * letter forms, Bangla digits and the "মিনিট" unit composition.
 */

private const val BENGALI_ZERO = 0x09E6
private const val DDA = 0x09A1
private const val DDHA = 0x09A2
private const val YA = 0x09AF
private const val NUKTA = 0x09BC

/** NFC-normalises [s] and folds ড/ঢ/য + nukta into the precomposed ড়/ঢ়/য়. */
fun bnCanon(s: String): String {
    val nfc = Normalizer.normalize(s, Normalizer.Form.NFC)
    // NFC keeps ড়, ঢ় and য় split into letter plus nukta because they are composition
    // exclusions, so this loop composes them. With no nukta present, the NFC string is returned
    // unchanged.
    if (nfc.indexOf(NUKTA.toChar()) < 0) return nfc
    val sb = StringBuilder(nfc.length)
    var i = 0
    while (i < nfc.length) {
        val c = nfc[i]
        val next = if (i + 1 < nfc.length) nfc[i + 1] else null
        // A nukta after any other letter falls through and is kept as it is.
        if (next == NUKTA.toChar()) {
            val composed = when (c) {
                // U+09DC / U+09DD / U+09DF: ড় / ঢ় / য়
                DDA.toChar() -> 0x09DC.toChar()
                DDHA.toChar() -> 0x09DD.toChar()
                YA.toChar() -> 0x09DF.toChar()
                else -> null
            }
            if (composed != null) {
                sb.append(composed)
                // Consumes the base letter and its nukta together.
                i += 2
                continue
            }
        }
        sb.append(c)
        i++
    }
    return sb.toString()
}

/** Replaces ASCII digits with Bangla digits: "10" → "১০". */
fun bnDigits(s: String): String {
    if (s.none { it in '0'..'9' }) return s
    val sb = StringBuilder(s.length)
    for (c in s) {
        // Offset from U+09E6, e.g. '7' becomes U+09ED.
        if (c in '0'..'9') sb.append(('০' + (c - '0')))  // '০' = U+09E6
        else sb.append(c)
    }
    return sb.toString()
}

/** Formats [value] with [decimals] clamped to 0..6. */
fun bnNumber(value: Double, decimals: Int): String =
    NumberFormat
        .fmt(value, decimals.coerceIn(0, 6), true)

fun minutesText(m: Int): String = bnDigits(m.toString()) + " মিনিট"
