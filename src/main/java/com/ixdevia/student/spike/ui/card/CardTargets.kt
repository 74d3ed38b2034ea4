/*
 * Parses a card deck given as JSON into a CardTargets value holding the anchors cited by cards
 * that match CardTapValidator.ANCHOR and the positions of cards with a drawing scene. Malformed
 * input becomes None instead of throwing.
 */
package com.ixdevia.student.spike.ui.card

import org.json.JSONArray
import org.json.JSONObject

data class CardTargets(val cites: Set<String>, val draws: Set<Int> = emptySet()) {
    companion object {
        val None = CardTargets(emptySet())

        /**
         * runCatching turns any parse failure, such as invalid JSON text, into the empty None
         * value.
         */
        fun of(json: String): CardTargets = runCatching { of(JSONObject(json)) }.getOrDefault(None)

        // Collects every valid anchor from each card's `cite` and `cites` targets, and
        // the indexes (into the `cards` array) of cards that carry a drawing scene.
        private fun of(o: JSONObject): CardTargets {
            val anchors = mutableSetOf<String>()
            val drawn = mutableSetOf<Int>()
            o.optJSONArray("cards")?.let { deck ->
                for (i in 0 until deck.length()) {
                    val card = deck.optJSONObject(i) ?: continue
                    // The index counts raw array positions, including non-object entries, so for
                    // cards [1, {"drawing":{"scene":{}}}] drawn is {1}.
                    card.optJSONObject("drawing")?.optJSONObject("scene")?.let { drawn += i }
                }
            }
            for (card in o.optJSONArray("cards").objects()) {
                card.optJSONObject("cite")?.optString("anchor")?.let { anchor ->
                    if (CardTapValidator.ANCHOR.matches(anchor)) anchors += anchor
                }
                for (target in card.optJSONArray("cites").objects()) {
                    val anchor = target.optString("anchor")
                    // Anchors that fail the pattern are dropped, and repeats collapse into the
                    // set.
                    if (CardTapValidator.ANCHOR.matches(anchor)) anchors += anchor
                }
            }
            return CardTargets(anchors, drawn)
        }

        /**
         * A missing array gives an empty list, and non-object entries are skipped.
         */
        private fun JSONArray?.objects(): List<JSONObject> =
            if (this == null) emptyList()
            else (0 until length()).mapNotNull { optJSONObject(it) }
    }
}
