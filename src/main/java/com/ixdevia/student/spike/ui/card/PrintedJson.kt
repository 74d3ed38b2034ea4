/*
 * Reshapes a printed card snapshot for each frame: the JSON string is parsed, the keys the caller
 * controls are written or removed, and the object is serialised again. Every call starts from the
 * string it is given, so nothing carries over from one frame to the next.
 */
package com.ixdevia.student.spike.ui.card

import org.json.JSONObject

/**
 * Patches the per-frame presentation knobs into a printed snapshot (`printed`,
 * `printed-list` or `printed-topic`) for the card page, as [CardJsonPresenter] does for
 * learn cards.
 */
internal object PrintedJson {

    /**
     * The snapshot with the caller's knobs set:
     *  • dark, size (clamped to 12..48) and interactive as given;
     *  • reduceMotion on if either the caller or the snapshot asks for it;
     *  • fill (the host's minimum height) and elevation only when > 0 and finite, capped at 20000;
     *  • header and highlighted only when true.
     * Unparseable JSON starts from an empty object, which no page target matches.
     */
    fun present(
        json: String,
        dark: Boolean,
        size: Float,
        reduceMotion: Boolean,
        fill: Float,
        interactive: Boolean,
        header: Boolean = false,
        elevation: Float = 0f,
        highlighted: Boolean = false,
    ): String {
        // A JSON array or any other non-object text also fails here, so that input also comes out
        // as an object that holds only the knobs.
        val obj = runCatching { JSONObject(json) }.getOrElse { JSONObject() }
        obj.put("dark", dark)
        // Example: 60f is stored as 48f, 8f as 12f, and 20f is left unchanged.
        obj.put("size", size.coerceIn(12f, 48f))
        // Read before the put overwrites it, so a snapshot that asked for reduced motion keeps it.
        obj.put("reduceMotion", reduceMotion || obj.optBoolean("reduceMotion", false))
        obj.put("interactive", interactive)

        fun geom(key: String, v: Float) {
            // NaN, infinities, 0 and negative values remove the key; e.g. fill 25000f is stored as
            // 20000f, and fill 0f drops any fill the snapshot had.
            if (v > 0f && v.isFinite()) obj.put(key, v.coerceAtMost(20_000f)) else obj.remove(key)
        }
        geom("fill", fill)
        geom("elevation", elevation)
        // Flags are removed rather than written false, so no value is left from the snapshot.
        if (header) obj.put("header", true) else obj.remove("header")
        if (highlighted) obj.put("highlighted", true) else obj.remove("highlighted")
        return obj.toString()
    }
}
