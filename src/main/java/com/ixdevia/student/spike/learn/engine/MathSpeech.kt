/*
 * Turns LaTeX math source into one spoken Bangla line and writes that line onto math nodes of a
 * JSON content tree. speak runs a private Reader over the string. Its sequence method loops over
 * characters and hands off to command, argument, number and power, and all of them advance the
 * same cursor i. A shared operand flag records whether the last token left a value behind, so a
 * minus after an operand reads differently from a leading sign. label walks a JSONArray in place
 * and calls speak for qualifying math nodes.
 */
package com.ixdevia.student.spike.learn.engine

import com.ixdevia.student.spike.learn.text.bnDigits
import org.json.JSONArray

/**
 * Bangla spoken text for LaTeX math.
 *
 * A small tokenizer walks the LaTeX source and reads operators, commands,
 * numbers and units out in Bangla.
 */
object MathSpeech {

    /**
     * Looked up in command's fallback before OPS, so a name found here never reaches the OPS
     * lookup.
     */
    private val GREEK = mapOf(
        "alpha" to "", "beta" to "", "gamma" to "", "delta" to "",
        "Delta" to "", "theta" to "", "lambda" to "", "" to "",
        "" to "", "" to "", "omega" to "", "Omega" to "",
        "sigma" to "", "" to "", "" to "", "epsilon" to "",
    )

    /**
     * Besides naming operators, membership in this map decides whether a command clears the
     * operand flag.
     */
    private val OPS = mapOf(
        "times" to "", "cdot" to "", "div" to "", "" to " প্লাস মাইনাস ", "approx" to "",
        "" to " সমান নয় ", "" to " সমান নয় ", "" to " ছোট বা সমান ", "" to " ছোট বা সমান ",
        "" to " বড় বা সমান ", "" to " বড় বা সমান ", "" to "", "rightarrow" to "",
        "infty" to "", "circ" to " ডিগ্রি ", "degree" to " ডিগ্রি ", "angle" to "",
        "parallel" to " সমান্তরাল ", "perp" to "",
    )

    /**
     * Consulted only for text and font wrapper commands, with the argument trimmed; an unknown
     * unit is read as written.
     */
    private val UNITS = mapOf(
        "" to "", "" to "", "mm" to "", "" to "",
        "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "min" to "",
    )

    /**
     * Used only by the hat command; an argument with no entry is kept as it stands.
     */
    private val HATS = mapOf("" to "", "" to "", "" to "")

    /** `type:"math"` LaTeX → one Bangla spoken line. */
    fun speak(latex: String): String {
        // A null closer makes sequence consume the whole string.
        val out = Reader(latex).sequence(null)
        return out.replace(Regex(""), " ").replace(" ,", ",").trim()
    }

    /**
     * Write the default spoken text onto every math node that lacks an
     * explicit `speech` override, recursing into container nodes. Works
     * in place on the given array.
     */
    fun label(a: JSONArray) {
        // Non-object entries in the array are skipped.
        for (i in 0 until a.length()) {
            val n = a.optJSONObject(i) ?: continue
            if (n.optString("type") == "math") {
                // An existing speech value is never overwritten, even if it is blank.
                if (!n.has("speech")) {
                    // A missing or blank latex leaves the node without a speech field.
                    n.optString("latex").takeIf { it.isNotBlank() }?.let {
                        n.put("speech", speak(it))
                    }
                }
            } else if (n.optString("type") in setOf("paragraph", "strong", "")) {
                // Recursion goes as deep as the content arrays are nested.
                n.optJSONArray("content")?.let { label(it) }
            }
        }
    }

    /**
     * All methods consume from the shared cursor i, so they must be called in reading order, and a
     * Reader is used once.
     */
    private class Reader(val s: String) {
        var i = 0
        // True while the last token read was an operand, so a following
        // minus is read as subtraction rather than as a sign.
        var operand = false

        /**
         * Stops after consuming the closer, or at the end of the string if the closer never
         * appears. For "x-1", x sets operand to true, so the minus is read as subtraction. For
         * "-1", operand is still false, so it is read as a sign.
         */
        fun sequence(closer: Char?): String {
            val b = StringBuilder()
            while (i < s.length) {
                val c = s[i]
                if (closer != null && c == closer) { i++; break }
                when {
                    // A brace group recurses and counts as an operand afterwards.
                    c == '{' -> { i++; b.append(' ').append(sequence('}')).append(' '); operand = true }
                    c == '\\' -> b.append(command())
                    c == '^' -> { i++; b.append(power(argument())); operand = true }
                    c == '_' -> { i++; b.append(' ').append(argument()).append(' '); operand = true }
                    c.isDigit() || (c == '.' && i + 1 < s.length && s[i + 1].isDigit()) -> {
                        b.append(' ').append(number()).append(' '); operand = true
                    }
                    // Accepts both the ASCII hyphen and the Unicode minus sign.
                    c == '-' || c == '−' -> { i++; b.append(if (operand) "" else " মাইনাস "); operand = false }
                    c == '+' -> { i++; b.append(""); operand = false }
                    c == '=' -> { i++; b.append(""); operand = false }
                    c == '/' -> { i++; b.append(""); operand = false }
                    c == '<' -> { i++; b.append(""); operand = false }
                    c == '>' -> { i++; b.append(""); operand = false }
                    // The first inner bar closes the group, so nested absolute values are not kept
                    // apart.
                    c == '|' -> { i++; b.append(' ').append(sequence('|')).append(""); operand = true }
                    c == ',' -> { i++; b.append(", "); operand = false }
                    // Brackets are not spoken; a closing one marks an operand.
                    c == '(' || c == '[' -> { i++; b.append(' '); operand = false }
                    c == ')' || c == ']' -> { i++; b.append(' '); operand = true }
                    // Spacing characters leave the operand flag unchanged.
                    c.isWhitespace() || c == '~' || c == '&' -> { i++; b.append(' ') }
                    else -> { i++; b.append(c); operand = true }
                }
            }
            return b.toString()
        }

        /**
         * Takes a brace group, a command or a single character. For example, "\frac12" yields the
         * arguments 1 and 2. It returns an empty string at the end of input.
         */
        fun argument(): String {
            while (i < s.length && s[i] == ' ') i++
            if (i >= s.length) return ""
            return when (s[i]) {
                '{' -> { i++; sequence('}').trim() }
                '\\' -> command().trim()
                else -> s[i++].let { if (it.isDigit()) bnDigitsOf(it.toString()) else it.toString() }
            }
        }

        /**
         * Reads letters only, so "\alpha2" yields "alpha".
         */
        private fun name(): String {
            val start = i
            while (i < s.length && s[i].isLetter()) i++
            return s.substring(start, i)
        }

        fun command(): String {
            i++ // backslash
            if (i < s.length && !s[i].isLetter()) { i++; return " " } // \, %, \{ …
            val cmd = name()
            val out = when (cmd) {
                "sqrt" -> "বর্গমূল ${argument()}"
                "frac", "dfrac", "tfrac" ->
                    argument() + "" + argument()
                "overrightarrow", "vec", "mathbf", "boldsymbol" ->
                    "${argument()} ভেক্টর"
                "hat" -> argument().let { (HATS[it] ?: it) + "" }
                "bar", "overline" -> argument() + ""
                // Font and text wrappers: read the argument, naming known units.
                "mathrm", "textrm", "operatorname", "text" ->
                    argument().let { UNITS[it.trim()] ?: it }
                // Sizing and delimiter helpers: skip the delimiter that follows.
                "Big", "big", "bigl", "bigr", "left", "right" -> { if (i < s.length && s[i] != '\\') i++; " " }
                "quad", "qquad" -> " "
                else -> GREEK[cmd] ?: OPS[cmd] ?: cmd
            }
            // An operator leaves no operand behind; anything else does.
            operand = cmd !in OPS
            // Unknown commands are spoken by their own name.
            return " $out "
        }

        fun number(): String {
            val start = i
            // The run is greedy, so "1.2.3" is taken as a single number.
            while (i < s.length && (s[i].isDigit() || s[i] == '.')) i++
            val raw = s.substring(start, i)
            val halves = raw.split(*charArrayOf())
            return if (halves.size == 2 && halves[1].isNotEmpty())
                bnDigitsOf(halves[0].ifEmpty { "0" }) + "" + bnDigitsOf(halves[1])
            else bnDigitsOf(raw.trimEnd(*charArrayOf()))
        }

        fun power(arg: String): String {
            // Trimming lets a braced exponent match despite the spaces that sequence adds around
            // tokens.
            val t = arg.trim()
            return when (t) {
                "" -> " ডিগ্রি "
                "" -> " এর বর্গ "
                "" -> ""
                else -> "" + arg.trim() + " "
            }
        }

        /**
         * All digit conversion goes through the shared bnDigits helper.
         */
        private fun bnDigitsOf(t: String): String = bnDigits(t)
    }
}
