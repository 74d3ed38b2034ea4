package com.ixdevia.student.spike.ask

import org.json.JSONException
import org.json.JSONObject

/** Fixed texts for the Ask drawing chip. */
object AskDrawCopy {
    /**
     * LABEL, TWEAK, HIDDEN, LOCKED, PREV and NEXT also go out through page() under their own
     * lowercase keys, so renaming a constant leaves the wire shape as it is.
     */
    const val LABEL = "AI-এর আঁকা ছবি · স্লাইডার টেনে দেখো"
    const val HAS_PICTURE = "AI-এর আঁকা ছবি আছে · পুরোটা দেখো ›"
    const val NO_PICTURE = "ছবিটা ঠিকমতো আঁকা গেল না, তাই লেখায় বুঝিয়ে দিলাম"
    const val TWEAK = "নিজে বদলে দেখো"
    /**
     * page() never sends CHIP, HAS_PICTURE or NO_PICTURE; they appear only in ALL.
     */
    const val CHIP = "ছবি এঁকে দেখাও"
    const val LOCKED = "এই প্রশ্নের সংখ্যা স্লাইডারে বসানো যাবে না · আগে নিজে করো"
    const val HIDDEN = "অনুশীলনের প্রশ্নের সংখ্যা · আগে নিজে করো, তাই মান লুকানো"
    const val PREV = "আগের ধাপ"
    const val NEXT = "পরের ধাপ"

    /** The page texts in the wire shape. */
    @Throws(JSONException::class)
    fun page(): JSONObject = JSONObject()
        .put("label", LABEL)
        .put("tweak", TWEAK).put("hidden", HIDDEN).put("locked", LOCKED)
        .put("prev", PREV).put("next", NEXT)

    /** All texts, in a fixed order. */
    val ALL: List<String> = listOf(LABEL, TWEAK, CHIP, HIDDEN, LOCKED, NO_PICTURE, HAS_PICTURE, PREV, NEXT)
}
