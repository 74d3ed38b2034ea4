/*
 * Checks text as strict JSON with a hand-written recursive-descent parser that checks syntax and
 * builds nothing. isValid creates a Parser whose cursor i is shared by every method. Each method
 * consumes its construct and advances i, and any mismatch calls bad. isValid turns the
 * IllegalArgumentException from bad into false.
 */
package com.ixdevia.student.spike.learn.bookdata

/**
 * The strict JSON gate in front of org.json, whose tokenizer also takes comments, single quotes,
 * unquoted names and trailing commas. [isValid] accepts exactly one RFC 8259 value with optional
 * whitespace around it, and refuses an object that repeats a member name.
 */
object StrictJson {
    /**
     * After the one value and its whitespace the cursor must sit at the end, so "{} {}" or "1 x"
     * is refused.
     */
    fun isValid(text: String): Boolean = try {
        val p = Parser(text)
        p.ws()
        p.value(0)
        p.ws()
        p.i == text.length
    } catch (e: IllegalArgumentException) {
        false
    }

    private class Parser(val s: String) {
        var i = 0

        fun bad(): Nothing = throw IllegalArgumentException("invalid JSON at $i")

        fun ws() {
            // Only the four RFC whitespace characters are skipped; a form feed or non-breaking
            // space is refused.
            while (i < s.length && (s[i] == ' ' || s[i] == '\t' || s[i] == '\n' || s[i] == '\r')) i++
        }

        fun eat(c: Char) {
            if (i >= s.length || s[i] != c) bad()
            i++
        }

        fun value(depth: Int) {
            // Deep nesting is refused rather than overflowing the stack.
            if (depth > 512 || i >= s.length) bad()
            // Any other first character goes to num, which refuses it unless it starts a number.
            when (s[i]) {
                '{' -> obj(depth)
                '[' -> arr(depth)
                '"' -> str()
                't' -> word("true")
                'f' -> word("false")
                'n' -> word("null")
                else -> num()
            }
        }

        fun word(w: String) {
            // Only the word itself is consumed; in "truex" the x is left for the caller, which
            // then fails.
            if (!s.startsWith(w, i)) bad()
            i += w.length
        }

        fun obj(depth: Int) {
            eat('{'); ws()
            if (i < s.length && s[i] == '}') { i++; return }
            val names = HashSet<String>()
            while (true) {
                // Names must be double-quoted, so unquoted and single-quoted names are refused;
                // after a comma this also refuses a trailing comma before the brace.
                if (i >= s.length || s[i] != '"') bad()
                if (!names.add(str())) bad()
                ws(); eat(':'); ws()
                value(depth + 1)
                ws()
                if (i < s.length && s[i] == ',') { i++; ws(); continue }
                eat('}')
                return
            }
        }

        fun arr(depth: Int) {
            eat('['); ws()
            // After a comma, value runs again, so a trailing comma before ] reaches num and is
            // refused.
            if (i < s.length && s[i] == ']') { i++; return }
            while (true) {
                value(depth + 1)
                ws()
                if (i < s.length && s[i] == ',') { i++; ws(); continue }
                eat(']')
                return
            }
        }

        /** Reads a string and returns its decoded text. */
        fun str(): String {
            eat('"')
            val sb = StringBuilder()
            while (true) {
                if (i >= s.length) bad()
                val c = s[i++]
                when {
                    c == '"' -> return sb.toString()
                    // Raw control characters inside a string are refused; they must be escaped.
                    c < ' ' -> bad()
                    c == '\\' -> {
                        if (i >= s.length) bad()
                        when (val e = s[i++]) {
                            '"', '\\', '/' -> sb.append(e)
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                val hex = if (i + 4 <= s.length) s.substring(i, i + 4) else bad()
                                if (!hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) bad()
                                sb.append(hex.toInt(16).toChar())
                                i += 4
                            }
                            else -> bad()
                        }
                    }
                    else -> sb.append(c)
                }
            }
        }

        fun num() {
            if (i < s.length && s[i] == '-') i++
            when {
                // A leading 0 is taken alone, so in 01 the 1 is left over and the caller fails.
                i < s.length && s[i] == '0' -> i++
                i < s.length && s[i] in '1'..'9' -> while (i < s.length && s[i].isAsciiDigit()) i++
                else -> bad()
            }
            if (i < s.length && s[i] == '.') {
                i++
                digits()
            }
            if (i < s.length && (s[i] == 'e' || s[i] == 'E')) {
                i++
                if (i < s.length && (s[i] == '+' || s[i] == '-')) i++
                digits()
            }
        }

        /**
         * At least one digit is required, so 1. and 1e are refused.
         */
        fun digits() {
            val start = i
            while (i < s.length && s[i].isAsciiDigit()) i++
            if (i == start) bad()
        }

        /**
         * ASCII only, unlike Char.isDigit, which also accepts the digits of other scripts.
         */
        fun Char.isAsciiDigit() = this in '0'..'9'
    }
}
