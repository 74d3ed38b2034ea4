package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.book.AskMcq
import com.ixdevia.student.spike.learn.book.AskMcqOption
import com.ixdevia.student.spike.learn.text.bnCanon
import com.ixdevia.student.spike.learn.text.bnDigits
import java.util.Locale
import kotlin.math.abs

/**
 * Local, deterministic grading of short replies: a pick on a multiple-choice
 * question, or a number given for a board check.
 */
object AskAttempt {
    const val CHECK_WORDS = 3
    const val MAX_WORDS = 4

    private val LETTERS = listOf("ক", "খ", "গ", "ঘ", "ঙ")

    /**
     * The lookarounds exclude the whole Bengali block, so ক counts only when it stands alone and
     * never when it is part of a word such as কত.
     */
    private val BN_LETTER = Regex("(?<![\\u0980-\\u09FF])([কখগঘঙ])(?![\\u0980-\\u09FF])")
    /**
     * Only a to e are accepted, and only when no letter or digit touches them; the c in "cm" or
     * "5c" is never read as a pick.
     */
    private val LATIN_LETTER = Regex("(?<![A-Za-z0-9])([a-eA-E])(?![A-Za-z0-9])")

    /** Words that mark a message as a reply naming an answer. */
    private val REPLY =
        Regex("এসেছে|পেয়েছি|হয়েছে|আমার উত্তর|ঠিক আছে\\?|ঠিক কি|ঠিক তো|মিলিয়ে")
    private val ASKING =
        Regex("কেন|কীভাবে|কী ভাবে|মানে|কোনটা|কোনটি|ব্যাখ্যা")
    private val ASKING_CHECK =
        Regex("কেন|কীভাবে|কী ভাবে|মানে|কোনটা|কোনটি|ব্যাখ্যা|কত|(?<![\\u0980-\\u09FF])কী(?![\\u0980-\\u09FF])|(?<![\\u0980-\\u09FF])কি(?![\\u0980-\\u09FF])|হলে|যদি|[?？]\\s*\$")
    private val CHECK_REPLY =
        Regex("আমার উত্তর|এসেছে|পেয়েছি|হবে|হয়")
    private val HELP =
        Regex("জানি না|হিন্ট|বলে দাও|সাহায্য|(?i:\\bhint\\b|\\bhelp\\b)")

    /** Is this message a reply the tutor may judge? */
    fun gradable(message: String): Boolean = AskCareCheck.level(message) == AskCareCheck.Level.None

    /**
     * Do the gated steps apply to this message? Not a question, and either short
     * or naming an answer; a question such as "কেন ক?" stays in chat.
     */
    fun gate(message: String): Boolean {
        val text = AskLogic.clean(message)
        // A question is turned away before any other test, so a short "কেন ক?" never reaches
        // grading.
        if (text.isEmpty() || ASKING.containsMatchIn(text)) return false
        if (!gradable(text)) return false
        // A message of four words or fewer passes outright. A longer one passes only if it
        // contains a reply word.
        return AskLogic.words(text) <= MAX_WORDS || REPLY.containsMatchIn(text)
    }

    /**
     * The pick a message names, or null. Three routes, in order:
     *
     *  1. a Bengali letter — ক — standing alone;
     *  2. a Latin letter — (c) — only when the options carry printed labels;
     *  3. the value of exactly one option: numbers that match that one, or its
     *     text as a whole word. It never picks among two.
     */
    fun pick(message: String, mcq: AskMcq): String? {
        if (!gate(message)) return null
        val text = AskLogic.clean(message)

        // 1. A Bengali letter, alone.
        val bn = BN_LETTER.findAll(text).map { it.groupValues[1] }.toSet()

        // 2. A Latin letter — only a printed one, alone.
        val hasPrinted = mcq.options.any { it.printedLabel != null }
        val latin = if (hasPrinted) {
            LATIN_LETTER.findAll(text).map { it.groupValues[1].lowercase(Locale.ROOT) }.toSet()
        } else {
            emptySet()
        }

        // Each letter resolves to the option it names, if any.
        fun labeled(letter: String) = mcq.options.firstOrNull { it.label == letter || it.printedLabel == letter }?.label
        fun printed(letter: String) = mcq.options.firstOrNull { it.printedLabel?.lowercase(Locale.ROOT) == letter }?.label

        val byBn = bn.mapNotNull { letter -> labeled(letter) }
        val byLatin = latin.mapNotNull { letter -> printed(letter) }
        // The set merges one option named both ways, so "ক (a)" is one pick. Two different options
        // make the pick ambiguous.
        val letters = (byBn + byLatin).toSet()

        if (letters.size == 1) return letters.first()
        if (letters.size > 1) return null

        // A Bengali letter that names no option is left to the tutor.
        if (bn.isNotEmpty() && bn.all { it in LETTERS }) return null

        // 3. The value — for the bare letter-less reply.
        return byValue(text, mcq)
    }

    /**
     * Matches a reply that names no letter to exactly one option, by its numbers
     * or by its text.
     */
    private fun byValue(text: String, mcq: AskMcq): String? {
        // A number written differently here than in the option is still that option.
        val values = AskNumbers.extract(text)
        if (values.isNotEmpty()) {
            val balancing = mcq.options.filter { option ->
                sameNumbers(values, AskNumbers.extract(option.text))
            }
            // One option carrying the same numbers wins, and two such options give null. When no
            // option matches, text matching is tried next.
            if (balancing.size == 1) return balancing.first().label
            if (balancing.size > 1) return null
        }

        // Past three words, the text route needs a reply word.
        if (AskLogic.words(text) > CHECK_WORDS && !REPLY.containsMatchIn(text)) return null

        // The padding gives the delimiter lookarounds a character to see at the very start and end
        // of the reply.
        val haystack = " ${AskNumbers.normal(text)} "
        val matching = mcq.options.filter { option ->
            val body = AskNumbers.normal(option.text)
            // A body without a letter is a bare number, handled above.
            val hasLetter = body.any { it.isLetter() }
            if (!hasLetter) return@filter false
            // Only short bodies are matched, and only as whole words.
            if (body.length > 24) return@filter false
            val before = Regex.escape(body)
            // The body must sit between spaces, brackets, quotes, commas, the danda, colons or
            // semicolons, so "বল" does not match inside "বলয়".
            val pattern = Regex("(?<=[\\s(\\[\"“'‘,।:;])$before(?=[\\s)\\]\"”'’,।:;!?])")
            pattern.containsMatchIn(haystack)
        }
        // Two options whose text both appear give null, never a guess.
        return matching.singleOrNull()?.label
    }

    /** The same numbers, each with a compatible unit, one to one, in any order. */
    private fun sameNumbers(a: List<AskNumbers.Num>, b: List<AskNumbers.Num>): Boolean {
        // An option with no numbers never matches by number, and the counts must be equal.
        if (b.isEmpty() || a.size != b.size) return false
        val rest = b.toMutableList()
        for (number in a) {
            val at = rest.indexOfFirst { other ->
                abs(number.value - other.value) < 1e-9 &&
                    (number.unit == null || other.unit == null || number.unit == other.unit)
            }
            if (at < 0) return false
            // Each option number is used once, so a reply of 2 and 2 does not match an option of 2
            // and 3.
            rest.removeAt(at)
        }
        return true
    }

    /** Build the deterministic verdict for a clear pick. */
    fun verdict(t: AskThread, mcq: AskMcq, pick: String, alreadyOpen: Boolean): LocalTurn {
        val wasRight = pick == mcq.keyLabel
        // The prior wrong tries plus this one give tries = 1 on the first attempt and 2 after one
        // miss, which is when a reveal is offered.
        val number = AskThreadRules.wrongTries(t, mcq.canonicalQuestionId) + 1
        return LocalTurn(
            kind = LocalKind.Attempt,
            result = if (wasRight) "right" else "wrong",
            item = mcq.canonicalQuestionId,
            pick = pick,
            key = mcq.keyLabel,
            tries = number,
            already = alreadyOpen,
        )
    }

    /** The fixed Bengali for a turn, with option text injected for clarity. */
    fun text(l: LocalTurn, mcq: AskMcq?): String =
        text(l) { label -> mcq?.options?.firstOrNull { it.label == label }?.let { shown(it.text) }.orEmpty() }

    /** The fixed Bengali for a turn, with option text resolved by `opt`. */
    fun text(l: LocalTurn, opt: (String?) -> String): String {
        val pick = l.pick.orEmpty()
        return when {
            l.right && l.already -> AskThreadCopy.already(pick)
            l.right -> AskThreadCopy.right(pick, opt(pick))
            l.already -> AskThreadCopy.alreadyWrong(pick, opt(pick), l.key.orEmpty(), opt(l.key))
            // A first miss and a repeated miss read differently.
            l.tries <= 1 -> AskThreadCopy.wrong(pick, opt(pick))
            else -> AskThreadCopy.wrongAgain(pick, opt(pick))
        }
    }

    /** The fixed Bengali for a reveal, with option text injected. */
    fun revealedText(l: LocalTurn, mcq: AskMcq?): String = revealedText(l) { label ->
        mcq?.options?.firstOrNull { it.label == label }?.let { shown(it.text) }.orEmpty()
    }

    /** The fixed Bengali for a reveal, with option text resolved by `opt`. */
    fun revealedText(l: LocalTurn, opt: (String?) -> String): String =
        AskThreadCopy.revealed(l.key.orEmpty(), opt(l.key))

    /** The reveal may be offered after two or more misses on this question. */
    fun offersReveal(l: LocalTurn): Boolean = l.kind == LocalKind.Attempt && !l.right && !l.already && l.tries >= 2

    /** The option text for display: no $ signs, whitespace collapsed to single spaces. */
    fun shown(text: String): String = text.replace("$", "").replace(Regex("\\s+"), " ").trim()

    /**
     * Judges a reply to an armed board check, or returns null when the message is
     * not such a reply.
     *
     * A turn is only judged when it is a reply TO THE CHECK: a number, and nothing
     * else of substance. "কত সেকেন্ড?" is a question; so is anything asking why.
     *
     * A wrong number that agrees with one of the check's traps is answered with
     * that trap's explanation. After one earlier wrong answer the turn is marked
     * [LocalTurn.final].
     */
    fun check(message: String, armed: ArmedCheck): LocalTurn? {
        // The check route canonicalises the Bengali before matching, unlike the multiple-choice
        // route.
        val text = bnCanon(AskLogic.clean(message))
        if (text.isEmpty()) return null
        if (!gradable(text)) return null
        // A question is not a reply to the check.
        if (ASKING_CHECK.containsMatchIn(text)) return null
        val board = armed.check
        val plain = LocalTurn(
            kind = LocalKind.Check,
            value = board.valueText,
            unit = board.unit,
            hint = board.hint,
            working = board.working,
        )

        // An admitted "I don't know" is not an attempt to judge; it gets the hint.
        if (HELP.containsMatchIn(text) && AskLogic.words(text) <= CHECK_WORDS * 2) {
            return plain.copy(result = "help")
        }

        if (AskLogic.words(text) > CHECK_WORDS * 2) return null
        // Beyond the numbers, a longer message must contain a reply word to count
        // as an answer to the check.
        if (AskLogic.words(AskNumbers.strip(text)) > CHECK_WORDS && !CHECK_REPLY.containsMatchIn(text)) return null

        val values = AskNumbers.extract(text).map { it.value }.distinct()
        // "5, 5" is one distinct value and is judged. "5 or 6" gives null.
        if (values.size != 1) return null
        val asked = values[0]
        val shown = AskNumbers.show(asked)

        if (AskNumbers.close(asked, board.value)) {
            return plain.copy(result = "right", checkValue = shown)
        }

        // The first close trap in list order supplies the explanation.
        val caught = board.traps.firstOrNull { AskNumbers.close(asked, it.value) }
        return plain.copy(
            result = "wrong",
            checkValue = shown,
            trap = caught?.why,
            // After an earlier wrong answer, the next move is the worked solution.
            final = armed.wrongs >= 1,
        )
    }

    /** The fixed Bengali for a board-check turn. */
    fun checkText(l: LocalTurn): String {
        val shown = l.checkValue.orEmpty()
        val hint = l.hint.orEmpty()
        // The branches run in order. A final miss shows the worked solution instead of any trap it
        // caught.
        return when {
            l.result == "help" -> AskThreadCopy.checkHelp(hint)
            // The stored value is re-parsed for display, and falls back to Bengali digits when it
            // does not parse.
            l.right -> AskThreadCopy.checkRight(
                value = l.checkValue?.let { AskNumbers.parse(it)?.let(AskNumbers::show) ?: bnDigits(it) }.orEmpty(),
                unit = l.unit,
            )

            // The final miss leads into the worked solution.
            l.final -> "$shown হয়নি। এবার পুরোটা দেখাই:"

            // A matched trap explains why the answer was wrong.
            l.trap != null -> AskThreadCopy.checkTrap(shown, l.trap, hint)

            else -> AskThreadCopy.checkWrong(shown, hint)
        }
    }

}
