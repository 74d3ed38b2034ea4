/*
 * Builds one JSON string for the scene page from a resource, its scene payload and the reader's
 * display settings. The resource kind picks the page mode, and the id and version form a versioned
 * key. The payload's scene and beats arrive as raw JSON text and are parsed here, so that bad
 * input cannot throw. Challenges, the solved indices, the display flags and a fixed block of UI
 * strings are then added under their own keys.
 */
package com.ixdevia.student.spike.resources

import org.json.JSONArray
import org.json.JSONObject

/** Builds the JSON payload handed to the scene page. */
object SceneJson {
    /**
     * Equal inputs give the same output text, because the solved set is sorted before it is
     * written; fontPx 15.26, for example, is written as round(152.6) / 10.0 = 15.3.
     */
    fun of(
        r: Res,
        p: ResPayload.Scene,
        solved: Set<Int>,
        dark: Boolean,
        reduceMotion: Boolean,
        screenH: Int,
        fontPx: Float,
        credit: String?,
    ): String {
        // Only SIMULATION maps to "sim"; every other kind is sent as "anim".
        val isSim = r.kind == ResKind.SIMULATION

        // UI copy shown by the page.
        val copy = JSONObject()
            .put("fail", "অ্যানিমেশনটা খোলা গেল না · নিচের লেখা পড়ো")
            .put("reset", "শুরুর মানে ফেরাও")
            .put("allSteps", "সব ধাপের লেখা")
            .put("watch", "ভিডিওর মতো দেখো")
            .put("play", "চালাও")
            .put("pause", "থামাও")
            .put("replay", "আবার দেখাও")
            .put("askEyebrow", "তুমি করো")
            .put("askTap", "ছবিতে ঠিক জায়গায় ট্যাপ করো")
            .put("askSlider", "স্লাইডার টেনে মিলিয়ে দেখো")
            .put("askRight", "সাবাশ! ঠিক হয়েছে")
            .put("askRetry", "হয়নি, আরেকবার দেখো")
            .put("askReveal", "উত্তরটা দেখাও")
            .put("askNext", "পরের অংশে চলো")
            .put("notBook", "ছাপা বইয়ের অংশ নয়; বইয়ের এই লাইন বোঝাতে যোগ করা হয়েছে।")
            .put("report", "ভুল মনে হচ্ছে?")
            .put("modes", JSONArray(ResourceCopy.SIM_MODES))
            .put("free", "যা খুশি বদলাও, মানগুলো নিচে দেখো")
            .put("eyebrow", ResourceCopy.simEyebrow("{k}", "{n}"))
            .put("win", "সাবাশ! ঠিক ধরেছ")
            .put("nextGoal", "পরের চ্যালেঞ্জ")
            .put("allDone", "সবগুলো পেরিয়েছ!")
            .put("hint", "ইঙ্গিত দেখো")

        // If sceneJson does not parse, the page receives an empty scene object instead of an
        // error.
        val root = JSONObject()
            .put("mode", if (isSim) "sim" else "anim")
            // Resource identity, versioned.
            .put("key", "${r.id}@${r.version}")
            // An unparseable scene becomes an empty object.
            .put(
                "scene",
                runCatching { JSONObject(p.sceneJson) }.getOrElse { JSONObject() },
            )
            .put("paragraphs", JSONArray(p.paragraphs))
        // Beats are only added when present and parseable; otherwise the key stays absent.
        p.beatsJson?.let { bj ->
            runCatching { JSONArray(bj) }.getOrNull()?.let { root.put("beats", it) }
        }
        // Chaining picks up on root again here because the beats step above is conditional and
        // can't sit inside the chain.
        root
            .put(
                "challenges",
                JSONArray(p.challenges.map {
                    // org.json drops a key whose value is null, so a missing hint becomes "" to
                    // keep the hint key on every challenge; credit below does the same.
                    JSONObject().put("goal", it.goal).put("test", it.test)
                        .put("holdMs", it.holdMs).put("hint", it.hint ?: "")
                }),
            )
            .put("solved", JSONArray(solved.sorted()))
            .put("dark", dark)
            .put("reduceMotion", reduceMotion)
            .put("screenH", screenH)
            // Rounded to one decimal.
            .put("fontPx", Math.round(10 * fontPx) / 10.0)
            .put("skins", p.skinsOk)
            .put("latin", false)
            .put("credit", credit ?: "")
            .put("copy", copy)

        // Written as compact JSON with no indentation.
        return root.toString()
    }
}
