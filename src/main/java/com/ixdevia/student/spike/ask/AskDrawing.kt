package com.ixdevia.student.spike.ask

import org.json.JSONArray
import org.json.JSONObject

/**
 * The drawing carried back into the ask context: its scene JSON together with what it is used
 * for, the skin it was drawn in, the paragraph span it covers and the reader's locked assets.
 */
data class AskDrawing(
    // raw scene object JSON; its `steps` array is read by [start]
    val sceneJson: String,
    // what the drawing is used for
    val use: String,
    // the skin the drawing was drawn in, if any
    val skin: String?,
    // size of the paragraph span the drawing covers
    val paragraphs: Int,
    // the content pack version it referenced
    val pack: Int,
    // ids of the assets the reader locked
    val locked: List<String> = emptyList(),
    // the "don't reuse" list, as a JSON array string
    val avoidJson: String = "[]",
    val shifted: Boolean = false,
    val droppedSteps: Int = 0,
) {
    /** The paragraph the animation starts on: the first step's `para`, clamped to 0..5, else 0. */
    val start: Int
        get() = runCatching {
            // Any parse error, missing step or non-numeric para falls back to 0 through getOrNull.
            // A para of 9 becomes 5, and -2 becomes 0.
            val o = JSONObject(sceneJson)
            // opt with a safe cast turns a missing or non-array steps into null instead of
            // throwing.
            val steps = o.opt("steps") as? JSONArray
            (steps?.optJSONObject(0)?.opt("para") as? Number)?.toInt()
        }.getOrNull()?.coerceIn(0, 5) ?: 0
}
