package com.ixdevia.student.spike.learn.engine

import com.ixdevia.student.spike.learn.course.Blocks
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the render config the card player receives for ask mode.
 *
 * `dark` is a literal false, `interactive` is false for ask, and `terms`
 * starts empty.
 */
object CardJson {

    fun ask(cards: List<CardAsk>, bilingual: Boolean, reduceMotion: Boolean): String {
        // Parses the card's blocks and labels their math for speech.
        fun blocks(b: Blocks): JSONArray {
            // Malformed blocks JSON throws here, outside any catch, so one bad card fails the
            // whole ask call.
            val array = JSONArray(b.json)
            MathSpeech.label(array)
            return array
        }

        val root = JSONObject()
            .put("dark", false)
            .put("size", 16)
            .put("bilingual", bilingual)
            .put("reduceMotion", reduceMotion)
            .put("mode", "ask")
            .put("interactive", false)
        // Cards keep their input order.
        val arr = JSONArray()
        for (c in cards) arr.put(JSONObject().apply {
            put("type", c.type)
            put("source", c.source)
            put("content", blocks(c.content))

            c.cite?.let { put("cite", JSONObject().put("anchor", it.anchor).put("label", it.label)) }
            c.tone?.let { put("tone", it) }
            // An empty cites list leaves the key out instead of sending an empty array.
            if (c.cites.isNotEmpty()) put("cites", JSONArray().apply {
                for (cc in c.cites) put(JSONObject().put("anchor", cc.anchor).put("label", cc.label))
            })
            // A card whose drawing fails to serialize is still sent, without it.
            c.drawing?.let { d ->
                runCatching { drawing(d) }.getOrNull()?.let { put("drawing", it) }
            }
        })
        root.put("cards", arr)
        root.put("terms", JSONObject())
        return root.toString()
    }

    /**
     * If scene, avoid or copy fails to parse, this throws and the whole drawing is dropped, not
     * one field.
     */
    private fun drawing(d: CardDrawing): JSONObject = JSONObject()
        .put("scene", JSONObject(d.scene))
        .put("avoid", JSONArray(d.avoid))
        .put("locked", JSONArray(d.locked))
        .put("paragraphs", d.paragraphs)
        .put("key", d.key)
        .put("start", d.start)
        .put("copy", JSONObject(d.copy))
}
