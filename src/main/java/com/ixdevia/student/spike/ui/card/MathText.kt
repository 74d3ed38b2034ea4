/*
 * Turns a LaTeX-style formula string into a styled Compose AnnotatedString. A recursive-descent
 * Parser moves one shared cursor through the string and builds a tree of Node values. show walks
 * that tree, appends glyphs to a builder, and pushes smaller, shifted span styles for scripts.
 * display then passes the result through tidyDisplay, which drops stray blanks and rebuilds spans
 * one character at a time, and mergeAdjacent, which joins those per-character spans again. The
 * lookup tables map command names to Unicode glyphs and choose which symbols get a blank on each
 * side.
 */
package com.ixdevia.student.spike.ui.card

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.unit.em

/**
 * A small LaTeX renderer. Parses a formula into a node tree and writes it out as an [AnnotatedString],
 * with sub- and superscripts as smaller, shifted spans. It is not a full TeX engine.
 */
object MathText {

    /**
     * Each call builds a fresh Parser, so nothing carries over between formulas. Example: "x^2"
     * parses to Script(Sym x, null, Num 2) and is written as "x2", with the "2" inside a
     * superscript span.
     */
    fun display(latex: String): AnnotatedString {
        val b = AnnotatedString.Builder()
        show(Parser(latex).parse(), b)
        return tidyDisplay(b.toAnnotatedString())
    }

    /** Drops leading, doubled and trailing blanks, blanks after '(' and blanks before ')' or ','. */
    private fun tidyDisplay(a: AnnotatedString): AnnotatedString {
        val text = a.text
        // A blank at the start, after another blank or '(', or right before ')' or ','.
        fun proseBlank(i: Int): Boolean =
            text[i] == ' ' && (i == 0 || text[i - 1] == ' ' || text[i - 1] == '(')
                    || text[i] == ' ' && i + 1 < text.length && (text[i + 1] == ')' || text[i + 1] == ',')
        // Fast path: when no blank needs dropping, the input is returned untouched. The endsWith
        // test is needed because a single trailing blank after a letter is not a proseBlank.
        if ((0 until text.length).none(::proseBlank) && !text.endsWith(' ')) return a
        // Trailing blanks are cut off before the loop, so it never visits them.
        val end = text.trimEnd(' ').length
        val b = AnnotatedString.Builder()
        // proseBlank looks at the source text, not the output. In "a   b" the first blank follows
        // 'a' and stays, and the next two follow blanks and go, so one blank remains. "( a )"
        // becomes "(a)".
        for (i in 0 until end) {
            if (proseBlank(i)) continue
            // When several spans cover a character, only the last covering one in the list is
            // kept, so nested styles collapse to a single style.
            val span = a.spanStyles.filter { i >= it.start && i < it.end }.lastOrNull()
            if (span == null) b.append(text[i])
            else b.pushStyle(span.item).also { b.append(text[i]); b.pop() }
        }
        // Every kept styled character carries its own span here; mergeAdjacent turns runs of them
        // back into one span.
        return mergeAdjacent(b.toAnnotatedString())
    }

    /** Pushing a style per character leaves one span per character; neighbours carrying the same
     *  style are joined into one span. */
    private fun mergeAdjacent(a: AnnotatedString): AnnotatedString {
        // The text is copied unchanged; only the styles are rebuilt.
        val b = AnnotatedString.Builder().apply { append(a.text) }
        var start = 0
        var style: SpanStyle? = null
        // The loop runs one past the end, where cur is null, so the last open run is always
        // closed. Example: in "x23" with equal superscript spans on "2" and "3", one span covering
        // 1 to 3 is added. SpanStyle is compared by value.
        for (i in 0..a.text.length) {
            // After tidyDisplay each character has at most one span, so taking the first covering
            // span is enough.
            val cur = if (i < a.text.length) a.spanStyles.firstOrNull { i >= it.start && i < it.end }?.item else null
            if (cur != style) {
                if (style != null) b.addStyle(style, start, i)
                start = i; style = cur
            }
        }
        return b.toAnnotatedString()
    }

    private fun show(n: Node, b: AnnotatedString.Builder) {
        when (n) {
            is Seq -> {
                // prev is set only after non-Space children, because the Space branch continues
                // first. A blank therefore does not change how a following minus is read.
                var prev: Node? = null
                for (child in n.items) {
                    when {
                        child === Space -> { b.append(' '); continue }
                        // A minus is binary, with blanks around it, when something stands before
                        // it that is not an operator symbol. Otherwise it is a unary sign.
                        // Examples: "a-b" gives "a − b"; "-x" gives "−x"; in "=-3" the "=" is in
                        // OPERATORS, so the result is " = −3".
                        child is Sym && (child.s == "-" || child.s == "\u2212") ->
                            b.append(if (prev != null && (prev !is Sym || prev.s !in OPERATORS)) " \u2212 " else "\u2212")
                        // Only a blank after the comma is written; tidyDisplay removes any blank
                        // before it.
                        child is Sym && child.s == "," -> b.append(", ")
                        else -> show(child, b)
                    }
                    prev = child
                }
            }
            is Num -> b.append(n.digits)
            is Sym -> b.append(when (n.s) { "*" -> "\u00D7"; "'" -> "\u2032"; else -> n.s }
                .let { if (it in SPACED) " $it " else it })
            is Word -> b.append(GREEK[n.name] ?: WORD[n.name]?.let { if (it in SPACED) " $it " else it } ?: n.name)
            is Text -> unitDisplay(n.raw, b)
            is Accent -> when (n.kind) {
                "bar", "overline" -> { b.append(plainOf(n.x)); b.append('\u0304') }
                "hat", "widehat" -> {
                    // An i or j gets a single precomposed character. Any other string gets a
                    // combining circumflex, which sits on its last character only.
                    val s = plainOf(n.x)
                    b.append(when (s) { "i" -> "\u00EE"; "j" -> "\u0135"; else -> "$s\u0302" })
                }
                else -> show(n.x, b) // other accents show the bare argument
            }
            is EqNumber -> b.append("  (${n.label})")
            is Abs -> { b.append('|'); show(n.x, b); b.append('|') }
            // Reached only when a Space is not a direct child of a Seq, for example a script
            // argument such as x^\quad.
            Space -> b.append(' ')
            is Frac -> { group(n.top, b); b.append('/'); group(n.bottom, b) }
            is Sqrt -> { b.append('\u221A'); group(n.x, b) }
            is Script -> {
                // The subscript is written before the superscript, so x_i^2 reads as "xi2" with
                // two separately styled spans.
                show(n.base, b)
                n.sub?.let { b.pushStyle(SpanStyle(fontSize = 0.72.em, baselineShift = BaselineShift.Subscript)); show(it, b); b.pop() }
                val sup = n.sup
                // A raised degree or prime is written as a plain glyph, without a smaller or
                // shifted style.
                if (sup != null) {
                    // A raised \circ or \degree is written as a degree sign, a raised \prime as a prime.
                    if (sup is Word && (sup.name == "circ" || sup.name == "degree")) b.append('\u00B0')
                    else if (sup is Word && sup.name == "prime") b.append('\u2032')
                    else { b.pushStyle(SpanStyle(fontSize = 0.72.em, baselineShift = BaselineShift.Superscript)); show(sup, b); b.pop() }
                }
            }
        }
    }

    /**
     * Writes the raw argument of a text command as plain text. Backslashes are dropped, and '^' raises
     * the following character or braced group.
     */
    private fun unitDisplay(raw: String, b: AnnotatedString.Builder) {
        // Greek letter commands, \cdot and the spacing commands are replaced before backslashes
        // are stripped; in the other order \cdot would read "cdot".
        var s = raw.replace(COMMAND) { GREEK[it.groupValues[1]] ?: it.value }
            .replace("\\cdot", "\u00B7").replace("\\,", " ").replace("\\;", " ")
            .replace("\\ ", " ").replace("\\", "")
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c == '^') {
                val argStart = i + 1
                val t: String
                // Braced case: i moves past '^' and '{', and the argument ends at the first '}',
                // so nesting is not followed. With no '}', the rest of the string is taken.
                // Example: "m^{-2}" gives t = "-2" and i = 2 + 2 + 2 = 6, the end.
                if (argStart < s.length && s[argStart] == '{') {
                    i += 2
                    val end = s.indexOf('}', argStart).let { if (it > 0) it else s.length }
                    t = s.substring(i, end)
                    i = argStart + t.length + 2
                } else {
                    // Unbraced case: only one character is raised. A '^' at the very end raises an
                    // empty string.
                    t = s.getOrNull(argStart)?.toString().orEmpty()
                    i += 2             // '^' and one character of argument
                }
                b.pushStyle(SpanStyle(fontSize = 0.72.em, baselineShift = BaselineShift.Superscript))
                // Hyphens in a raised argument are shown as minus signs.
                b.append(t.replace('-', '\u2212')); b.pop()
                continue
            }
            b.append(c)
            i++
        }
    }

    /** Symbols written with a space on either side. */
    private val SPACED = setOf(
        "=", "+", "\u2212", "\u00D7", "\u2248", "\u2260", "\u2264", "\u2265", "<", ">",
        "\u00B1", "\u2192", "\u00F7", "\u221D",
    )

    /**
     * The node is rendered into a throwaway builder, and only the text is kept. Any script styling
     * inside an accent argument is lost.
     */
    private fun plainOf(n: Node): String { val b = AnnotatedString.Builder(); show(n, b); return b.toAnnotatedString().text }

    /** Wraps anything that is not a single atom, so base^exp stays unambiguous. */
    private fun group(n: Node, b: AnnotatedString.Builder) {
        // Example: \frac{a+b}{2} is written as "(a + b)/2", while \frac{1}{2} stays "1/2".
        when (n) {
            is Num, is Sym, is Word -> show(n, b)
            is Seq -> {
                // An empty Seq has no single item, so it is written as "()".
                val one = n.items.singleOrNull()
                if (one is Num || one is Sym || one is Word) show(n, b)
                else { b.append('('); show(n, b); b.append(')') }
            }
            else -> { b.append('('); show(n, b); b.append(')') }
        }
    }

    // ── model ────────────────────────────────────────────────────────────────

    private sealed interface Node
    private data class Seq(val items: List<Node>) : Node
    private data class Num(val digits: String) : Node
    private data class Sym(val s: String) : Node
    private data class Word(val name: String) : Node
    private data class Abs(val x: Node) : Node
    private data class Frac(val top: Node, val bottom: Node) : Node
    private data class Accent(val kind: String, val x: Node) : Node
    /**
     * Holds the trimmed label of \tag, which show writes after two blanks in parentheses.
     */
    private data class EqNumber(val label: String) : Node
    private data class Sqrt(val x: Node) : Node
    /**
     * The parser always fills at least one of sub and sup.
     */
    private data class Script(val base: Node, val sub: Node?, val sup: Node?) : Node

    /** \, \; \: \! \quad \qquad and the like: a blank where the source wrote one, not a symbol with a glyph. */
    private data object Space : Node
    /**
     * Raw argument of \text, \mathbf and similar commands, kept unparsed. It is written through
     * unitDisplay with no bold or italic style.
     */
    private data class Text(val raw: String) : Node

    /**
     * Raw Sym values after which a minus counts as a sign. Both "-" and "*" appear because symbols
     * are stored before they are mapped to glyphs.
     */
    private val OPERATORS = setOf("+", "-", "\u2212", "=", "<", ">", "/", "*", "\u00D7", "\u00B7", "\u00B1", ",", "(", "[")

    /** A backslash command and its name, such as \Omega in \mathrm{\Omega}. */
    private val COMMAND = Regex("""\\([A-Za-z]+)""")

    /**
     * Also used inside text arguments, where COMMAND matches are swapped for these letters.
     */
    private val GREEK = mapOf(
        "alpha" to "\u03B1", "beta" to "\u03B2", "gamma" to "\u03B3", "Gamma" to "\u0393", "delta" to "\u03B4",
        "Delta" to "\u0394", "epsilon" to "\u03B5", "varepsilon" to "\u03B5", "zeta" to "\u03B6", "eta" to "\u03B7",
        "theta" to "\u03B8", "Theta" to "\u0398", "kappa" to "\u03BA", "lambda" to "\u03BB", "Lambda" to "\u039B",
        "mu" to "\u03BC", "nu" to "\u03BD", "xi" to "\u03BE", "pi" to "\u03C0", "Pi" to "\u03A0",
        "rho" to "\u03C1", "sigma" to "\u03C3", "Sigma" to "\u03A3", "tau" to "\u03C4",
        "phi" to "\u03C6", "varphi" to "\u03C6", "Phi" to "\u03A6", "chi" to "\u03C7",
        "psi" to "\u03C8", "Psi" to "\u03A8", "omega" to "\u03C9", "Omega" to "\u03A9",
    )

    /**
     * A command name found in neither map is written as its bare name, so \sin shows as "sin".
     */
    private val WORD = mapOf(
        "times" to "\u00D7", "cdot" to "\u00B7", "div" to "\u00F7", "pm" to "\u00B1", "mp" to "\u2213",
        "approx" to "\u2248", "sim" to "\u223C", "ne" to "\u2260", "neq" to "\u2260", "le" to "\u2264",
        "leq" to "\u2264", "ge" to "\u2265", "geq" to "\u2265", "lt" to "<", "gt" to ">",
        "to" to "\u2192", "rightarrow" to "\u2192", "circ" to "\u00B0", "degree" to "\u00B0",
        "infty" to "\u221E", "propto" to "\u221D", "parallel" to "\u2225", "perp" to "\u22A5",
        "angle" to "\u2220", "therefore" to "\u2234", "ldots" to "\u2026", "cdots" to "\u22EF", "dots" to "\u2026",
        "prime" to "\u2032",
    )

    // ── parser ───────────────────────────────────────────────────────────────

    private class Parser(private val s: String) {
        // Cursor shared by every parsing method; each one moves it past what it reads.
        private var i = 0

        // The top-level sequence runs to the end of the string, and a stray '}' is skipped.
        fun parse(): Node = seq(stopAtClose = false, stopAtPipe = false)

        private fun seq(stopAtClose: Boolean, stopAtPipe: Boolean): Node {
            val items = mutableListOf<Node>()
            while (i < s.length) {
                val c = s[i]
                // Inside a group, '}' ends it. Anywhere else, including between bars, the brace is
                // dropped.
                if (c == '}') { if (stopAtClose) { i++; return Seq(items) }; i++; continue }
                // Source whitespace is discarded; blanks come only from Space nodes and from
                // SPACED symbols.
                if (c.isWhitespace()) { i++; continue }
                if (c == '^' || c == '_') {
                    i++
                    val script = arg()
                    // A script with nothing before it attaches to an empty base.
                    val base = items.removeLastOrNull() ?: Seq(emptyList())
                    // A script right after a script fills the free slot of the same node, so x^2_i is one Script.
                    val prev = base as? Script
                    items += when {
                        // Example: x^2_i first makes Script(x, null, 2), and the '_' fills the
                        // free sub slot. In x^2^3 the second '^' finds sup taken and wraps the
                        // Script in a new one.
                        prev != null && c == '^' && prev.sup == null -> prev.copy(sup = script)
                        prev != null && c == '_' && prev.sub == null -> prev.copy(sub = script)
                        c == '^' -> Script(base, null, script)
                        else -> Script(base, script, null)
                    }
                    continue
                }
                // pipeCommand runs only when the character is not a bare '|'. An opening bar
                // parses up to the next bar as the Abs content. That bar closes the inner
                // sequence, so bars do not nest. An unclosed bar runs to the end.
                if (c == '|' || pipeCommand()) {
                    if (c == '|') i++
                    if (stopAtPipe) return Seq(items)
                    items += Abs(seq(false, true))
                    continue
                }
                val a = atom()
                if (a != null) items += a
            }
            return Seq(items)
        }

        /** Consumes a command that writes a vertical bar, such as \vert or \left|; the caller emits
         *  the Abs node itself. */
        private fun pipeCommand(): Boolean {
            // A match is consumed here, so atom never sees \left| as a \left command.
            if (s[i] != '\\') return false
            // A name ending in a letter must not be followed by another letter, so \vert in
            // \vertical is not matched.
            val cmd = listOf("\\left|", "\\right|", "\\lvert", "\\rvert", "\\vert", "\\|", "\\Vert", "\\lVert", "\\rVert")
                .firstOrNull { s.startsWith(it, i) && (it.last() == '|' || i + it.length >= s.length || !ascii(s[i + it.length])) }
                ?: return false
            i += cmd.length
            return true
        }

        // An unbraced argument is one character, so in "x^23" only the "2" is raised and the "3"
        // becomes a following Num. A command argument such as \left that yields nothing becomes an
        // empty Seq.
        private fun arg(): Node {
            while (i < s.length && s[i].isWhitespace()) i++
            if (i >= s.length) return Seq(emptyList())
            return when (val c = s[i]) {
                '{' -> { i++; seq(stopAtClose = true, stopAtPipe = false) }
                '\\' -> atom() ?: Seq(emptyList())
                else -> { i++; if (c.isDigit()) Num(c.toString()) else Sym(c.toString()) }
            }
        }

        /** A braced argument kept as raw text, for commands such as \text. */
        private fun rawArg(): String {
            // Braces are counted from the opening one, and the text between the outer pair is
            // returned. Example: "\text{a{b}c}" gives "a{b}c". Without a brace, one character is
            // taken; without a matching close, the rest of the string.
            while (i < s.length && s[i].isWhitespace()) i++
            if (i >= s.length) return ""
            if (s[i] != '{') return s[i++].toString()
            var depth = 0
            val start = i + 1
            while (i < s.length) {
                when (s[i]) {
                    '{' -> depth++
                    '}' -> { depth--; if (depth == 0) { i++; return s.substring(start, i - 1) } }
                }
                i++
            }
            return s.substring(start)
        }

        private fun atom(): Node? {
            val c = s[i]
            when {
                c == '{' -> { i++; return seq(stopAtClose = true, stopAtPipe = false) }
                // A '.' belongs to a number only when a digit follows. "3.14" is one Num, ".5"
                // starts one, and "3." gives Num "3" and then Sym ".".
                c.isDigit() || (c == '.' && i + 1 < s.length && s[i + 1].isDigit()) -> {
                    val start = i
                    while (i < s.length && (s[i].isDigit() || (s[i] == '.' && i + 1 < s.length && s[i + 1].isDigit()))) i++
                    return Num(s.substring(start, i))
                }
                c != '\\' -> { i++; return Sym(c.toString()) }
            }
            i++ // past the backslash
            if (i >= s.length) return null
            // A backslash followed by a non-letter is a one-character command. Spacing forms
            // become Space, and others such as \{ or \% keep the character.
            if (!ascii(s[i])) {
                val e = s[i++]
                return when (e) {
                    ',', ';', ':', '!', ' ' -> Space
                    '%' -> Sym("%")
                    else -> Sym(e.toString())
                }
            }
            // The name ends at the first non-letter, so "\alpha2" reads as alpha followed by the
            // number 2.
            val start = i
            while (i < s.length && ascii(s[i])) i++
            return when (val name = s.substring(start, i)) {
                "frac", "dfrac", "tfrac" -> Frac(arg(), arg())
                "sqrt" -> { if (i < s.length && s[i] == '[') { while (i < s.length && s[i] != ']') i++; i++ }; Sqrt(arg()) }
                "text", "mathrm", "textrm", "mathsf", "mathbf", "mathit", "boldsymbol",
                "mbox", "operatorname", "textbf" -> Text(rawArg())
                "left", "right", "big", "Big", "bigl", "bigr", "Bigl", "Bigr", "displaystyle", "limits" -> {
                    // The "." in \left. and \right. is consumed. Any other delimiter stays in the
                    // input and is read as a plain Sym.
                    if (i < s.length && s[i] == '.') i++
                    null
                }
                "tag" -> {
                    // The star of \tag* is skipped, and an empty label produces no node.
                    if (i < s.length && s[i] == '*') i++
                    rawArg().trim().takeIf { it.isNotEmpty() }?.let { EqNumber(it) }
                }
                "notag", "nonumber" -> null
                "label" -> { rawArg(); null }
                "vec", "bar", "dot", "hat", "tilde", "overline", "widehat", "overrightarrow" ->
                    Accent(name, arg())
                "quad", "qquad" -> Space
                else -> Word(name)
            }
        }

        // Letters only; digits end a command name.
        private fun ascii(c: Char): Boolean = c in 'a'..'z' || c in 'A'..'Z'
    }
}
