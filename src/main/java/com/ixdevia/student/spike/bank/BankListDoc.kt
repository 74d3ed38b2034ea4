/*
 * Merges revealed card answers into a printed-list JSON document. compose parses the list, sets
 * its more flag, and checks each object item whose freshKey has a revealed card with an open
 * answer. If the sources match, it copies that answer, and any conflict, into the item; otherwise
 * it adds the key to focus. item returns the first entry with a given freshKey, or null when none
 * matches or the list is unparsable.
 */
package com.ixdevia.student.spike.bank

import org.json.JSONArray
import org.json.JSONObject

object BankListDoc {
    data class Doc(val json: String, val focus: Set<String>, val count: Int)

    fun compose(listJson: String, more: Boolean, revealedCards: Map<String, String>): Doc {
        val root = runCatching { JSONObject(listJson) }.getOrElse {
            JSONObject().put("mode", "printed-list").put("v", 1).put("items", JSONArray())
        }
        root.put("more", more)
        val focus = mutableSetOf<String>()
        /**
         * A missing items array is added empty, so the returned count is 0.
         */
        val arr = root.optJSONArray("items") ?: JSONArray().also { root.put("items", it) }
        for (i in 0 until arr.length()) {
            val it = arr.optJSONObject(i) ?: continue
            val freshKey = it.optString("freshKey")
            val rev = revealedCards[freshKey] ?: continue
            val card = runCatching { JSONObject(rev) }.getOrNull() ?: continue
            val revAns = card.optJSONObject("answer") ?: continue
            // Only an answer the reveal left open, and not resolved as none, is carried into the list.
            if (revAns.optBoolean("collapsed", true) || revAns.optBoolean("none", false)) continue
            // A print whose source differs from the revealed card's gets no answer; it is marked for focus instead.
            if (!BankListDoc.sameSource(it.optJSONObject("source"), card.optJSONObject("source"))) {
                focus.add(freshKey)
            } else {
                it.put("answer", revAns)
                card.optJSONObject("conflict")?.let { c -> it.put("conflict", c) }
            }
        }
        /**
         * count is the full array length, including entries skipped above.
         */
        return Doc(root.toString(), focus, arr.length())
    }

    fun item(listJson: String, freshKey: String): JSONObject? {
        val arr = runCatching { JSONObject(listJson).optJSONArray("items") }.getOrNull() ?: return null
        return (0 until arr.length()).map { arr.optJSONObject(it) }.firstOrNull { it?.optString("freshKey") == freshKey }
    }

    fun sameSource(a: JSONObject?, b: JSONObject?): Boolean =
        a != null && b != null &&
            a.jstr("book") == b.jstr("book") &&
            a.jstr("page") == b.jstr("page") &&
            a.jstr("number") == b.jstr("number")

    /**
     * Missing keys and explicit nulls both give null, so they match each other.
     */
    private fun JSONObject.jstr(key: String): String? = if (isNull(key)) null else optString(key)
}
