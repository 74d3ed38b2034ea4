/*
 * Builds identity hashes for questions. Each public function turns Line lists into key strings via
 * SearchKey, puts them in a list with a leading kind tag, and hashes that list through CanonJson,
 * giving "kh1:" strings, or "oh1:" for option-only text. A required input that is empty throws
 * BookDataException with code KEYHASH_INPUT_MISSING instead of being hashed.
 */
package com.ixdevia.student.spike.learn.index

import com.ixdevia.student.spike.learn.bookdata.BookDataException
import com.ixdevia.student.spike.learn.bookdata.CanonJson
import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.SearchKey

/** KeyHash — `kh1:` over the NFC, markup-stripped question text. */
object KeyHash {

    private fun text(lines: List<Line>): String = SearchKey.key1(SearchKey.nfcPlainLines(lines))

    /**
     * Keys each line on its own, so where the lines break changes the hash, unlike text(), which
     * keys all lines together.
     */
    private fun perLine(lines: List<Line>): List<String> =
        lines.map { SearchKey.key1(SearchKey.nfcPlain(it.runs)) }

    private fun kh1(value: Any?): String = "kh1:" + CanonJson.hashOf(value)

    private fun missing(where: String): Nothing =
        throw BookDataException("KEYHASH_INPUT_MISSING", where)

    /** Fail-closed: an absent textual input is an error, not the empty string. */
    private fun need(lines: List<Line>, where: String): List<Line> {
        if (lines.isEmpty()) missing(where)
        return lines
    }

    /** Option-only question: `"oh1:" + sha256hex(key1(nfcPlainLines(lines)))`. */
    fun optionHash(lines: List<Line>): String =
        "oh1:" + CanonJson.sha256Hex(text(need(lines, "option")).toByteArray(Charsets.UTF_8))

    /** `mcq`{ key label, option texts }.
     */
    fun mcq(keyLabel: String, options: List<List<Line>>): String {
        if (keyLabel.isEmpty()) missing("keyLabel")
        if (options.isEmpty()) missing("options")
        // Despite the name, these are key1 texts, not hashes. Each option must be non-empty, and
        // the error names its index, e.g. "options[2]".
        val optionHashes = options.mapIndexed { i, o -> text(need(o, "options[$i]")) }
        // The leading tag keeps mcq, written and example payloads distinct even when their
        // contents match.
        return kh1(listOf("mcq", keyLabel, optionHashes))
    }

    /** `written`{ part, answer_lines, solution_lines }. */
    fun written(part: String?, answer: List<Line>, solution: List<Line>): String {
        // One side may be empty, but not both. A null part hashes the same as "".
        if (answer.isEmpty() && solution.isEmpty()) missing("written")
        return kh1(listOf("written", part ?: "", perLine(answer), perLine(solution)))
    }

    /** `example`{ solution_lines }. */
    fun example(solution: List<Line>): String =
        kh1(listOf("example", perLine(need(solution, "example.solution"))))
}
