package com.ixdevia.student.spike.mission

import com.ixdevia.student.spike.learn.index.QKey
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reshape + addressing helpers for example cards.
 */
object ExampleCards {

    /**
     * Build the addressing key from a key of the form "cq:" + canonical id [+ "#" + part].
     * Splits on the FIRST '#'; an empty part becomes null.
     */
    fun qKey(freshKey: String): QKey {
        // Without the "cq:" prefix the key is used whole, e.g. "abc#2" gives id "abc", part "2".
        val s = freshKey.removePrefix("cq:")
        // Later '#' characters stay in the part: "cq:a#b#c" gives part "b#c".
        val i = s.indexOf('#')
        return if (i < 0) QKey(s, null)
        else QKey(s.substring(0, i), s.substring(i + 1).ifEmpty { null })
    }

    /**
     * The given JSON with its `actions` set to ONLY `report`; the input unchanged if it
     * can't be parsed.
     */
    fun onlyReport(json: String): String = try {
        // Replaces any existing actions array; all other fields are kept.
        JSONObject(json).put("actions", JSONArray().put("report")).toString()
    } catch (_: Throwable) {
        json
    }

    /**
     * The JSON target for a question: its canonical id as is, plus its `part` when present.
     */
    fun target(q: QKey): String = JSONObject()
        .put("canonicalQuestionId", q.canonicalQuestionId)
        .apply { q.part?.let { put("part", it) } }
        .toString()
}
