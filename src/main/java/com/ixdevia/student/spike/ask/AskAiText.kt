package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.course.Blocks
import org.json.JSONArray
import org.json.JSONObject

object AskAiText {

    /** Beyond this a $...$ span is treated as prose mentioning dollars, not math. */
    const val MAX_LATEX = 300

    /** Max paragraphs shown; any beyond the fifth pool into the last. */
    const val MAX_PARAGRAPHS = 6

    private val PARAGRAPHS = Regex("\\n[ \\t]*\\n+")
    private val LINE_MARKER = Regex("^[ \\t]*(?:#{1,6}[ \\t]+|[-*•][ \\t]+)")
    /** Inline page citation such as "[p5]" or "[p1, p2]". */
    private val CITE_MARKER = Regex("[ \\t]*\\[p[1-8](?:[ \\t]*,[ \\t]*p[1-8])*]")
    /** $$display math$$, possibly spanning lines. */
    private val DISPLAY = Regex("\\$\\$(.+?)\\$\\$", RegexOption.DOT_MATCHES_ALL)

    /**
     * Blank-line paragraph split, capped at [MAX_PARAGRAPHS]. Citation-only paragraphs (a "[p5]" on its own
     * line) are dropped. A bullet list written as consecutive lines stays one paragraph, so line structure
     * inside a paragraph is preserved.
     */
    fun paragraphs(answer: String): List<String> {
        val source = answer.replace("\r\n", "\n").replace('\r', '\n').trim()
        val parts = source.split(PARAGRAPHS).map { it.trim() }
            .filter { it.isNotEmpty() && !it.citationOnly() }
        return if (parts.size <= MAX_PARAGRAPHS) parts
        else parts.take(MAX_PARAGRAPHS - 1) + parts.drop(MAX_PARAGRAPHS - 1).joinToString("\n")
    }

    /** A paragraph that is only a citation, after heading/bullet markers are stripped off. */
    private fun String.citationOnly(): Boolean = lines().joinToString("") {
        CITE_MARKER.replace(it.replace(LINE_MARKER, ""), "")
    }.isBlank()

    /** Parsed Ask answer body: an array of "paragraph" and "math" blocks, each tagged with its paragraph index. */
    fun blocks(answer: String): Blocks {
        val source = answer.replace("\r\n", "\n").replace('\r', '\n').trim()
        val out = JSONArray()
        paragraphs(answer).forEachIndexed { index, paragraph ->
            // the leading heading/bullet marker is chrome, not content
            val body = paragraph.lines().joinToString("\n") { it.replace(LINE_MARKER, "") }
            var cursor = 0
            for (m in DISPLAY.findAll(body)) {
                val latex = m.groupValues[1].trim()
                if (latex.isEmpty() || latex.length > MAX_LATEX) continue
                paragraph(body.substring(cursor, m.range.first), out, index)
                out.put(JSONObject().put("type", "math").put("latex", latex).put("display", true).put("para", index))
                cursor = m.range.last + 1
            }
            paragraph(body.substring(cursor), out, index)
        }
        // Nothing parsed: keep the raw text visible rather than blank.
        if (out.length() == 0 && source.isNotEmpty()) paragraph(source, out, para = 0)
        return Blocks(out.toString())
    }

    private fun paragraph(src: String, out: JSONArray, para: Int) {
        val runs = runs(src.trim())
        if (runs.length() > 0) out.put(JSONObject().put("type", "paragraph").put("content", runs).put("para", para))
    }

    /**
     * Segment one paragraph into contiguous text/math runs; newlines render as line breaks (JSON array
     * order). $...$ splits into a math run; $ too long, unterminated, or crossing a newline stays prose.
     */
    fun runs(src: String): JSONArray {
        val runs = JSONArray()
        val buf = StringBuilder()
        var i = 0
        while (i < src.length) {
            val c = src[i]
            if (c == '$') {
                val end = src.indexOf('$', i + 1)
                if (end > i) {
                    val latex = src.substring(i + 1, end)
                    if (latex.isNotBlank() && latex.length <= MAX_LATEX && '\n' !in latex) {
                        text(buf.toString(), runs)
                        buf.setLength(0)
                        runs.put(JSONObject().put("type", "math").put("latex", latex.trim()))
                        i = end + 1
                        continue
                    }
                }
            }
            buf.append(c)
            i++
        }
        text(buf.toString(), runs)
        return runs
    }

    private fun text(raw: String, out: JSONArray) {
        if (raw.isEmpty()) return
        // Bold markers and page citations are dropped from the displayed text.
        val cleaned = raw.replace("**", "").replace("__", "").replace(CITE_MARKER, "")
        // Every newline in the source becomes a break block between the text runs.
        var first = true
        cleaned.split('\n').forEach { line ->
            if (!first) out.put(JSONObject().put("type", "break"))
            first = false
            if (line.isNotEmpty()) out.put(JSONObject().put("type", "text").put("text", line))
        }
    }
}
