package com.ixdevia.student.spike.ask

import org.json.JSONArray
import org.json.JSONObject

/**
 * Capabilities parser. Any failure to parse the document throws [ApiException.Invalid]; malformed
 * sub-blocks fall back to their NONE/DEFAULT values.
 */
object CapabilitiesJson {

    // Over-long or malformed lists are rejected as a whole instead of being truncated.
    const val MAX_FEATURES = 16
    const val MAX_SUBJECTS = 32

    @Throws(ApiException.Invalid::class)
    fun parse(text: String): Capabilities =
        try {
            val root = JSONObject(text)
            val ask = root.optJSONObject("ask")
            // Feature ids are parsed first because the insights and scenes blocks are read only
            // when their id is listed.
            val featureIds = features(ask?.opt("features"))
            Capabilities(
                mode = root.optString("mode", ""),
                ask = ask?.optBoolean("enabled", false) ?: false,
                policy = AskPolicyJson.parse(ask?.opt("policy")),
                features = featureIds,
                insights = if ("insights-1" in featureIds) insights(ask?.opt("insights")) else AskInsightsCap.NONE,
                resources = resources(root.opt("resources")),
                scenes = if ("scene-1" in featureIds) scenes(ask?.opt("scenes")) else AskScenesCap.NONE,
            )
        } catch (e: Exception) {
            // Every failure, such as text that is not a JSON object, surfaces as the same Invalid.
            throw ApiException.Invalid()
        }

    /** Resources block, strictly typed: a non-object or a non-boolean `enabled` yields
     *  [ResourcesCap.NONE]; nothing here throws. */
    fun resources(v: Any?): ResourcesCap {
        val o = v as? JSONObject ?: return ResourcesCap.NONE
        // Only a JSON boolean counts as the flag; a quoted "false" is rejected.
        val enabled = o.opt("enabled") as? Boolean ?: return ResourcesCap.NONE
        val scene = o.opt("scene") as? JSONObject
        return ResourcesCap(
            enabled = enabled,
            // Same strictness on the nested boolean.
            events = if (enabled) o.opt("events") as? Boolean ?: false else false,
            sceneFormat = resourceInt(scene?.opt("v")),
            scenePack = resourceInt(scene?.opt("pack")),
            skinPack = resourceInt(scene?.opt("skinPack")),
        )
    }

    /** A number whose int value lies in 0..1000, else 0. */
    private fun resourceInt(v: Any?): Int {
        // Unlike sceneInt, fractions are truncated here, so 12.7 reads as 12; -1 or 1001 become 0.
        val n = (v as? Number)?.toInt() ?: return 0
        return if (n in 0..1000) n else 0
    }

    /** ask.scenes, strictly typed: `enabled` must be a JSON boolean and `pack` an int 0..99, else the
     *  block is [AskScenesCap.NONE]. skinPack/rev default to 0. subjects must be at most
     *  [MAX_SUBJECTS] valid ids; any invalid entry makes the set empty while other fields survive. */
    fun scenes(v: Any?): AskScenesCap {
        val o = v as? JSONObject ?: return AskScenesCap.NONE
        val enabled = o.opt("enabled") as? Boolean ?: return AskScenesCap.NONE
        val pack = sceneInt(o.opt("pack")) ?: return AskScenesCap.NONE
        val skin = sceneInt(o.opt("skinPack")) ?: 0
        val rev = sceneInt(o.opt("rev")) ?: 0
        val subjects = (o.opt("subjects") as? JSONArray)?.takeIf { it.length() <= MAX_SUBJECTS }
            ?.let { arr ->
                (0 until arr.length()).map { arr.opt(it) as? String }
                    .takeIf { ids -> ids.all { it != null && SUBJECT.matches(it) } }?.filterNotNull()?.toSet()
            }
            ?: emptySet()
        return AskScenesCap(enabled, pack, skin, rev, subjects)
    }

    /** A whole number 0..99, else null. */
    private fun sceneInt(v: Any?): Int? {
        val d = (v as? Number)?.toDouble() ?: return null
        // The floor check rejects fractions such as 3.5, while 3.0 passes as 3; 100.0 fails the
        // range and gives null.
        return if (d == kotlin.math.floor(d) && d in 0.0..99.0) d.toInt() else null
    }

    // ask.insights: a non-object yields AskInsightsCap.DEFAULT; each flag that is not a JSON
    // boolean defaults to true.
    fun insights(v: Any?): AskInsightsCap {
        val o = v as? JSONObject ?: return AskInsightsCap.DEFAULT
        val disclosure = o.opt("disclosure") as? Boolean ?: true
        val masked = o.opt("masked") as? Boolean ?: true
        return AskInsightsCap(disclosure, masked)
    }

    // Feature ids: 1..32 printable ASCII characters without spaces; any bad entry empties the set.
    fun features(v: Any?): Set<String> {
        val arr = v as? JSONArray ?: return emptySet()
        if (arr.length() > MAX_FEATURES) return emptySet()
        // A linked set keeps first-seen order and silently collapses duplicate ids.
        val out = linkedSetOf<String>()
        for (i in 0 until arr.length()) {
            val id = arr.opt(i) as? String ?: return emptySet()
            // Only codes 0x21..0x7e pass, so spaces, control characters and non-ASCII are refused,
            // and one bad id discards the whole list.
            if (id.length !in 1..32 || id.any { it.code < 0x21 || it.code >= 0x7f }) return emptySet()
            out += id
        }
        return out
    }

    /**
     * The first character must be a lowercase letter or digit; hyphens may follow, for 1..32
     * characters in all.
     */
    private val SUBJECT = Regex("^[a-z0-9][a-z0-9-]{0,31}$")
}
