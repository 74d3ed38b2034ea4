package com.ixdevia.student.spike.learn.bookdata

import java.text.Normalizer

/**
 * SearchKey — the shared search-key foundation: normalized keys, aliases and search tokens.
 */
object SearchKey {

    private fun nfc(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFC)

    /** NFC, Bengali nukta precomposition, Bengali digits to ASCII, lowercase Latin, quote marks folded to U+0027. */
    fun key1(s: String): String {
        // NFC leaves these three letters as base plus nukta, so they are joined after normalizing.
        // Running the replacements before NFC would be undone.
        val n = nfc(s)
            .replace("\u09AF\u09BC", "\u09DF") // য়
            .replace("\u09A1\u09BC", "\u09DC") // ড়
            .replace("\u09A2\u09BC", "\u09DD") // ঢ়
        val sb = StringBuilder(n.length)
        var i = 0
        while (i < n.length) {
            // This works per UTF-16 unit. Surrogate halves fall through unchanged because every
            // mapped range is in the BMP.
            val cp = n[i].code
            when {
                cp == 0x200C || cp == 0x200D -> {} // ZWNJ/ZWJ removed
                // ৩ (0x09E9) maps to '0' + 3, giving '3'.
                cp in 0x09E6..0x09EF -> sb.append(('0'.code + (cp - 0x09E6)).toChar())
                cp in 65..90 -> sb.append((cp + 32).toChar())
                // Latin-1 capitals À..Þ shift by 0x20, e.g. É (0xC9) becomes é (0xE9). × (0xD7) is
                // skipped because it has no lowercase.
                cp in 0xC0..0xDE && cp != 0xD7 -> sb.append((cp + 0x20).toChar())
                cp == 0x2019 || cp == 0x2018 || cp == 0x60 -> sb.append('\'')
                else -> sb.append(cp.toChar())
            }
            i += 1
        }
        return sb.toString()
    }

    /** alias1(s): key1, then drop whitespace . । - ‐ ‑ (keep apostrophe). */
    fun alias1(s: String): String {
        val k = key1(s)
        val sb = StringBuilder(k.length)
        for (ch in k) {
            if (isJsSpace(ch) || ch == '.' || ch == '\u0964' || ch == '-' || ch == '\u2010' || ch == '\u2011') continue
            sb.append(ch)
        }
        return sb.toString()
    }

    /** Text runs are NFC-normalized; math contributes $latex$ with only JS-space whitespace removed; whitespace is collapsed. */
    fun nfcPlain(runs: List<Run>): String {
        val sb = StringBuilder()
        for (r in runs) {
            when (r) {
                is Run.Break -> sb.append(' ')
                is Run.Text -> sb.append(nfc(r.text))
                is Run.Math -> {
                    sb.append('$')
                    // The LaTeX "x + y" becomes "$x+y$".
                    for (ch in r.latex) {
                        if (isJsSpace(ch)) continue
                        sb.append(ch)
                    }
                    sb.append('$')
                }
            }
        }
        return collapse(sb)
    }

    fun nfcPlainLines(lines: List<Line>): String = lines.joinToString(" ") { nfcPlain(it.runs) }

    /** textKey(x) = key1(nfcPlain(x)). */
    fun textKey(runs: List<Run>): String = key1(nfcPlain(runs))

    /** Like JS String.replace(/\s+/g, ' ').trim() — collapse a whitespace RUN to a single space; trim the ends. */
    private fun collapse(sb: CharSequence): String {
        val out = StringBuilder(sb.length)
        var lastWasSpace = false
        for (i in 0 until sb.length) {
            val ch = sb[i]
            if (isJsSpace(ch)) {
                lastWasSpace = true
                continue
            }
            // The out.isNotEmpty() check keeps a leading whitespace run from emitting a space.
            if (lastWasSpace && out.isNotEmpty()) out.append(' ')
            lastWasSpace = false
            out.append(ch)
        }
        return out.toString() // leading space was never emitted and a trailing run sets lastWasSpace but emits nothing -> trimmed
    }

    /** JS \s on a single UTF-16 char. */
    internal fun isJsSpace(c: Char): Boolean =
        c == ' ' || c == '\t' || c == '\n' || c == '\u000B' || c == '\u000C' || c == '\r' ||
            c == '\u00A0' || c == '\u1680' || c == '\u202F' || c == '\u205F' || c == '\u3000' ||
            c == '\uFEFF' || c == '\u2028' || c == '\u2029' || c in '\u2000'..'\u200A'

    /**
     * Returns the token list in document order — verbatim slices of key1(s), spans over the key1 string.
     */
    fun tokens(s: String): List<Token> {
        val src = key1(s)
        val tokens = ArrayList<Token>()
        var i = 0
        val n = src.length
        while (i < n) {
            val cp = src.codePointAt(i)
            // An apostrophe directly before a digit starts a token even though it is not a token
            // char, so "'24" stays one token with its apostrophe.
            val restart = cp == 0x27 && i + 1 < n && src[i + 1] in '0'..'9' // U+0027 before digit
            if (TokenClasses.isTokenChar(cp) || restart) {
                var j = i + Character.charCount(cp)
                var done = false
                while (j < n && !done) {
                    val c2 = src.codePointAt(j)
                    if (TokenClasses.isTokenChar(c2)) {
                        j += Character.charCount(c2)
                    } else if (c2 == 0x27 && tokensTokenAt(n, src, j + 1)) {
                        j += 1
                    } else {
                        done = true
                    }
                }
                // Offsets index key1(s), not s. Nukta folding and ZWJ/ZWNJ removal shorten the
                // text, so spans cannot be reused on the input.
                tokens.add(Token(src.substring(i, j), i, j))
                i = j
            } else {
                i += Character.charCount(cp)
            }
        }
        return tokens
    }

    /** True when a token char starts at [pos] — the lookahead after an apostrophe inside a token. */
    private fun tokensTokenAt(n: Int, src: String, pos: Int): Boolean =
        pos < n && TokenClasses.isTokenChar(src.codePointAt(pos))
}
