package com.ixdevia.student.spike.session

import com.ixdevia.student.spike.learn.book.PrintedCopy
import com.ixdevia.student.spike.ui.report.ReportCopy
import org.json.JSONArray
import org.json.JSONObject

/** Helpers for reading a textbook feed card's payload. */
object SessionCards {
    /** Look id for textbook cards. */
    const val LOOK = "session"

    /** True when the card payload is marked as a printed-source card. */
    fun isPrinted(json: String?): Boolean =
        json != null && runCatching { org.json.JSONObject(json).optString("mode") == "printed" }.getOrDefault(false)

    /**
     * A missing, empty or unparsable key gives null.
     */
    fun freshKey(json: String?): String? =
        json?.let { runCatching { org.json.JSONObject(it).optString("freshKey").takeIf(String::isNotEmpty) }.getOrNull() }

    /** Reshapes a printed card for the session look: trims the answer, the
     *  solution and the actions. Unparsable or non-printed payloads are
     *  returned unchanged. */
    fun present(json: String): String {
        // Unparsable payloads are returned unchanged.
        val o = runCatching { org.json.JSONObject(json) }.getOrElse { return json }
        if (o.optString("mode") != "printed") return json
        // The answer is dropped when collapsed (or unmarked), in conflict,
        // or already shown as one of the card's panels.
        val answer = o.optJSONObject("answer")
        if (answer != null && !answer.optBoolean("none")) {
            // Only an explicit boolean false for "collapsed" keeps the answer collapsed; a missing
            // key or any other value counts as revealed.
            val revealedHere = !(answer.has("collapsed") && answer.opt("collapsed") == false)
            // A single conflict row is enough to drop the answer.
            val conflicted = (o.optJSONObject("conflict")?.optJSONArray("rows")?.length() ?: 0) > 0
            if (revealedHere || conflicted || duplicatedByPanel(o, answer)) o.put("answer", org.json.JSONObject.NULL)
        }
        // Only the solution lines shown so far stay on the card.
        val sol = o.optJSONObject("solution")
        if (sol != null) {
            val lines = sol.optJSONArray("lines") ?: org.json.JSONArray()
            // A missing "shown" means all lines. The value is clamped to the line count: 5 with 3
            // lines gives 3, and -1 gives 0.
            val shown = sol.optInt("shown", lines.length()).coerceIn(0, lines.length())
            if (shown == 0) o.put("solution", org.json.JSONObject.NULL)
            else {
                val walked = org.json.JSONObject(sol.toString())
                walked.put("lines", org.json.JSONArray((0 until shown).map(lines::get)))
                walked.put("shown", shown)
                o.put("solution", walked)
            }
        }
        val actions = o.optJSONArray("actions")
        // Only "report" entries survive, duplicates included; a missing array becomes empty.
        val kept = (0 until (actions?.length() ?: 0)).map { actions!!.optString(it) }
            .filter { it == "report" }
        o.put("actions", org.json.JSONArray(kept))
        o.put("look", LOOK)
        return o.toString()
    }

    /** True when a panel in the card already carries the title built for
     *  the answer's key label and source. */
    private fun duplicatedByPanel(o: org.json.JSONObject, answer: org.json.JSONObject): Boolean {
        // The has/isNull checks keep an explicit JSON null from counting as a label.
        val keyLabel = answer.optString("keyLabel").takeIf { answer.has("keyLabel") && !answer.isNull("keyLabel") && it.isNotEmpty() } ?: return false
        val source = answer.optJSONObject("source") ?: return false
        val title = PrintedCopy.answerPanel(keyLabel, source.optString("book"), source.optString("page"),
            source.optBoolean("fromKeyBook"))
        val panels = o.optJSONArray("panels") ?: return false
        // The panel title must match exactly.
        return (0 until panels.length()).any { panels.optJSONObject(it)?.optString("title") == title }
    }

    /** The report target: the question number when the source carries one,
     *  else the book page; a generic prompt when there is no source. */
    fun reportTarget(json: String?): String {
        val source = json?.let { runCatching { org.json.JSONObject(it).optJSONObject("source") }.getOrNull() }
            ?: return "ভুল মনে হচ্ছে?"
        val book = source.optString("book")
        // A number is used only if present, non-null and non-blank; trailing dots are trimmed, so
        // "12." becomes "12".
        val number = source.optString("number").takeIf { source.has("number") && !source.isNull("number") && it.isNotBlank() }
        if (number != null) return ReportCopy.questionTarget(number.trimEnd('.'), book)
        // A missing page reaches the page target as an empty string.
        return ReportCopy.pageTarget(book, source.optString("page"))
    }
}
