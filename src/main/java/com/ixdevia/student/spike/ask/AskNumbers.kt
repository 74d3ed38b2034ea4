/*
 * Turns text that may contain Bengali digits and LaTeX-style markup into plain numbers with
 * optional unit labels, and formats numbers back for display. normal is the shared first stage,
 * and both extract and strip work on its output, which is the text NUMBER is written for. parse
 * builds on extract, while show and close handle output and tolerant comparison.
 */
package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.text.bnCanon
import com.ixdevia.student.spike.learn.text.bnDigits
import java.util.Locale

/**
 * Numeric extraction and formatting for Bengali and ASCII text. Known unit
 * spellings are mapped to a canonical label; other units keep their own label.
 */
object AskNumbers {
    /**
     * unit is null when no unit follows the number or when the unit was dropped as the start of a
     * longer unit expression.
     */
    data class Num(val value: Double, val unit: String?)

    /**
     * Bengali digits U+09E6..U+09EF are shifted by offset to '0'..'9', so '৩' becomes '3'; U+2212
     * becomes ASCII '-'; every other character is kept.
     */
    fun ascii(s: String): String = buildString(s.length) {
        for (ch in s) append(when (ch.code) {
            in 0x09E6..0x09EF -> ch.code - 0x09E6 + '0'.code
            0x2212 -> '-'.code
            else -> ch.code
        }.toChar())
    }
    /**
     * Thousands commas are removed before compound and before NUMBER runs, so "1,500 m" is read as
     * 1500 rather than as 1 and 500.
     */
    fun normal(text: String): String = ascii(bnCanon(text)).replace("$", " ")
        .replace(DEGREE, "°")
        .replace(WRAPPED) { it.groupValues[1] }
        .replace(SPACING, " ").replace("\\cdot", "·").replace("\\times", "×")
        .replace("\\sqrt", "√").replace(THOUSANDS, "").let(::compound)
        .replace(SPACES, " ").trim()

    /** Normalised text with all numbers and their units removed. */
    fun strip(text: String): String = normal(text).replace(NUMBER, " ").replace(SPACES, " ").trim()

    fun extract(text: String): List<Num> {
        val s = normal(text)
        return NUMBER.findAll(s).mapNotNull { m ->
            val v = m.groupValues[1].replace('−', '-').toDoubleOrNull() ?: return@mapNotNull null
            val rawUnit = m.groupValues.drop(2).firstOrNull(String::isNotEmpty)
            // unbroken is true when UNIT_TAIL matches starting exactly at the character after the
            // match, so for "5 kg·m" the "·" drops the unit and 5 is kept without a label.
            val unbroken = rawUnit != null && UNIT_TAIL.find(s, m.range.last + 1)?.range?.first == m.range.last + 1
            // A unit that runs straight on into a longer unit expression is
            // dropped rather than reported with a partial label.
            val label = rawUnit?.takeIf { !unbroken }
            // "৫ কেজি" yields Num(5.0, "kg") through UNIT_ALIASES; unlisted units such as "Hz"
            // pass through, and "m/s2" gains a superscript.
            Num(v, label?.let { UNIT_ALIASES[it] ?: it.replace("m/s2", "m/s²") })
        }.toList()
    }

    /**
     * With exactly one number its value is returned; otherwise the whole text must itself be a
     * plain number, so "3 and 4" gives null.
     */
    fun parse(text: String): Double? {
        val ns = extract(text)
        if (ns.size == 1) return ns[0].value
        return ascii(text).trim().replace('−', '-').toDoubleOrNull()
    }

    fun show(v: Double): String {
        val s = if (v == Math.floor(v) && kotlin.math.abs(v) < 1e12) v.toLong().toString()
        else String.format(Locale.ROOT, "%.4f", v).trimEnd('0').trimEnd('.')
        return bnDigits(s.replace('-', '−'))
    }

    /**
     * The tolerance is the larger of 0.05 and 1% of |expected|: for an expected 100 anything
     * within 1 passes, for an expected 2 anything within 0.05.
     */
    fun close(v: Double, expected: Double): Boolean =
        kotlin.math.abs(v - expected) <= kotlin.math.max(0.05, kotlin.math.abs(expected) * 0.01)

    private val UNIT_ALIASES = linkedMapOf(
        "নিউটন" to "N", "newton" to "N",
        "ডিগ্রি" to "°", "degree" to "°", "deg" to "°",
        "কেজি" to "kg", "মিটার" to "m", "সেকেন্ড" to "s",
        "জুল" to "J", "ওয়াট" to "W", "রেডিয়ান" to "rad",
    )
    private const val BN = "\\u0980-\\u09FF"
    /**
     * The lookbehinds skip digits inside words or longer numbers and exponent digits such as the 2
     * in "^{-2}"; trailing Bengali letters after a unit word are consumed but left out of the
     * label.
     */
    private val NUMBER = Regex(
        "(?<![A-Za-z0-9.])(?<!\\^\\{?[-+−]?)([-+−]?\\d+(?:\\.\\d+)?)(?:\\s*" +
            "(?:(°)|(নিউটন|ডিগ্রি|কেজি|মিটার|সেকেন্ড|জুল|ওয়াট|রেডিয়ান)[$BN]*|" +
            "(newton|degree|deg|rad/s|rad|m/s²|m/s2|m/s|km/h|kg|cm|mm|km|Pa|Hz|N|J|W|m|s|[A-Za-z])(?![A-Za-z0-9])))?",
    )
    // Characters which, directly after a matched unit, show that it is only
    // the start of a longer unit expression.
    private val UNIT_TAIL = Regex("[/^⁻·]|[A-Za-z]|\\s+[A-Za-z]{1,3}\\s*(?:\\^|⁻|/)")
    private val DEGREE = Regex("\\^\\{?\\\\circ\\}?")
    private val WRAPPED = Regex("\\\\(?:text|mathrm|rm)\\{([^\\}]*)\\}")
    // Spacing commands are layout only.
    private val SPACING = Regex("\\\\[,;:! ]")
    /**
     * A comma goes only between a digit and exactly three digits, so "12,345" becomes "12345"
     * while "1,2345" keeps it.
     */
    private val THOUSANDS = Regex("(?<=\\d),(?=\\d{3}(?!\\d))")
    private val SPACES = Regex("\\s+")

    /** Canonicalise unit spellings without changing the surrounding prose. */
    fun compound(text: String): String = text
        .replace(MPS2, "m/s²").replace(MPS, "m/s")
        .replace(KMH, "km/h").replace(RADS, "rad/s")
        .replace(BN_MPS2, "m/s²").replace(BN_MPS, "m/s").replace(BN_KMH, "km/h")

    private val MPS2 = Regex("(?<![A-Za-z])m\\s*(?:s\\s*$INV2|/\\s*s$SQ)")
    /**
     * An s followed by a digit, ², ^ or a letter is refused here, so squared forms are left to
     * MPS2.
     */
    private val MPS = Regex("(?<![A-Za-z])m\\s*(?:s\\s*$INV1|/\\s*s(?![A-Za-z0-9²^]))")
    private val KMH = Regex("(?<![A-Za-z])km\\s*(?:hr?\\s*$INV1|/\\s*hr?(?![A-Za-z])|ph(?![A-Za-z]))")
    private val RADS = Regex("(?<![A-Za-z])rad\\s*(?:s\\s*$INV1|/\\s*s(?![A-Za-z0-9²^]))")
    private val BN_MPS2 = Regex("(?:মিটার|মি\\.?)\\s*/\\s*(?:সেকেন্ড|সে\\.?)$BN_SQ")
    private val BN_MPS = Regex("(?:মিটার|মি\\.?)\\s*/\\s*(?:সেকেন্ড|সে\\.?)")
    private val BN_KMH = Regex("(?:কিলোমিটার|কিমি|কি\\.\\s*মি\\.?)\\s*/\\s*(?:ঘণ্টা|ঘন্টা)")
    /**
     * Unlike BN_SQ, this also accepts a bare 2, so "m/s2" becomes "m/s²".
     */
    private const val SQ = "(?:\\s*\\^\\s*\\{?\\s*2\\s*\\}?|²|2)(?![0-9])"
    private const val BN_SQ = "(?:\\s*\\^\\s*\\{?\\s*2\\s*\\}?|²)(?![0-9])"
    /**
     * Accepts "^-1", "^{−1}" or "⁻¹", so "m s^-1" becomes "m/s".
     */
    private const val INV1 = "(?:\\^\\s*\\{?\\s*[-−]\\s*1\\s*\\}?|⁻¹)(?![0-9])"
    private const val INV2 = "(?:\\^\\s*\\{?\\s*[-−]\\s*2\\s*\\}?|⁻²)(?![0-9])"
}
