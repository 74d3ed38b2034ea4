package com.ixdevia.student.spike.ui.card

import org.json.JSONObject

/** Patches per-frame presentation knobs into a card's JSON. */
internal object CardJsonPresenter {
  /** The base text size the size knob is measured against. */
  const val BASE_SIZE = 17f

  /**
   * Patch the caller's per-frame knobs into card JSON for the page.
   *
   *  • screenH / sheetH / fill / tray are set from the caller's values.
   *  • size is clamped to 12..48.
   *  • reduceMotion is on if either the caller or the card asks for it.
   *
   * Geometry fields are dropped when ≤0 or non-finite, and capped at 20000
   * otherwise. Any `explain` field is removed. Unparseable JSON starts from an
   * empty object.
   */
  fun present(
    json: String,
    dark: Boolean,
    size: Float,
    reduceMotion: Boolean,
    fill: Float = 0f,
    tray: Boolean = false,
    screenH: Float = 0f,
    sheetH: Float = 0f,
  ): String {
    val obj = runCatching { JSONObject(json) }.getOrElse { JSONObject() }
    obj.put("dark", dark)

    fun geom(key: String, v: Float) {
      // E.g. 25000 is stored as 20000, while 0 or NaN removes any value the card already carried.
      if (v > 0f && v.isFinite()) obj.put(key, v.coerceAtMost(20_000f))
      else obj.remove(key)
    }
    geom("screenH", screenH)
    geom("sheetH", sheetH)

    val px = size.coerceIn(12f, 48f)
    obj.put("size", px)
    // optBoolean reads the card's own flag before put overwrites it, so a card that asked for
    // reduced motion keeps it.
    obj.put("reduceMotion", reduceMotion || obj.optBoolean("reduceMotion", false))

    geom("fill", fill)
    // Removing the key rather than writing false leaves no tray value from the card.
    if (tray) obj.put("tray", true) else obj.remove("tray")

    obj.remove("explain")
    return obj.toString()
  }
}
