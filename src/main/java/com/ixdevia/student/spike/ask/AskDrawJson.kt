package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.resources.ScenePack
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.floor

/**
 * The drawing member (v1): reads the server's drawing object and writes the
 * member back out through [member].
 *
 * Validation is also the size cap. A `shown` member that is unreadable,
 * oversized, on an unknown template, or off-menu is DROPPED here.
 */
object AskDrawJson {

    const val APP_REFUSED = "APP_REFUSED"

    // The word outcomes, a closed set: anything else reads as dropped.
    val OUTCOMES = setOf("shown", "none", "dropped", "notAllowed", "off")

    // Uppercase and digits: the error ids.
    val CODE = Regex("^[A-Z][A-Z0-9_]{1,31}$")

    // Plain identifiers for parameter names and skins.
    val PARAM = Regex("^[A-Za-z][A-Za-z0-9_]{0,15}$")
    val SKIN = Regex("^[a-z][a-z0-9-]{1,15}$")

    // Size and count bounds for a member. A scene outside any of them is
    // dropped: drop the picture, keep the words.
    const val MAX_SCENE_BYTES = 6144
    /**
     * Both byte caps count the UTF-8 bytes of the object as org.json writes it back out, not the
     * bytes received.
     */
    const val MAX_MEMBER_BYTES = 8192
    const val MAX_LOCKED = 4
    const val MAX_AVOID = 12
    const val MAX_AVOID_PARAMS = 4
    const val MAX_AVOID_VALUES = 8

    /**
     * Read the server's drawing object.
     *
     * `null` means the value is not a JSON object at all. An unknown or missing
     * outcome reads as `dropped`. The words are read BEFORE the member is checked:
     * an unreadable member must not be able to unread the words already in hand.
     */
    fun reply(v: Any?): AskDrawResult? {
        // Anything other than a JSON object, including a JSON string of an object, yields null
        // rather than a result.
        val o = v as? JSONObject ?: return null
        val outcome = (o.opt("outcome") as? String)?.takeIf { it in OUTCOMES }
            ?: return AskDrawResult(null, "dropped", APP_REFUSED)
        // A code that fails the id pattern is read as absent rather than failing the reply.
        val code = (o.opt("code") as? String)?.takeIf { CODE.matches(it) }
        // The outcome and code are settled here, before any drawing field is read, so a broken
        // scene can only turn `shown` into `dropped`.
        if (outcome != "shown") return AskDrawResult(null, outcome, code)
        // A `shown` with no wire `v` of 1 is dropped rather than half-read: we never
        // parse further down a format we cannot identify.
        if (o.opt("v") != 1) return AskDrawResult(null, "dropped", APP_REFUSED)
        // An oversized member is dropped.
        if (o.toString().toByteArray().size > MAX_MEMBER_BYTES)
            return AskDrawResult(null, "dropped", APP_REFUSED)
        // drawing() turns every failed check and every thrown exception into null, so all scene
        // faults arrive here as one APP_REFUSED drop.
        val d = drawing(o) ?: return AskDrawResult(null, "dropped", APP_REFUSED)
        // A `shown` result never carries the server's code.
        return AskDrawResult(d, "shown", null)
    }

    fun drawing(o: JSONObject): AskDrawing? { return try {
        val scene = o.opt("scene") as? JSONObject ?: return null
        // Only an integer 1 passes; "1" or 1.5 does not.
        if (scene.opt("v") != 1) return null
        // The template must be on the bundled pack's menu and the skin in ITS menu.
        val use = scene.opt("use") as? String ?: return null
        val allowed = ScenePack.TEMPLATES[use] ?: return null
        // `skin` may be absent or null (the template default). When present it
        // must be a string naming a skin on this template's menu.
        val skinVal = scene.opt("skin")
        val skin: String? = when {
            // opt gives null for a missing key and JSONObject.NULL for an explicit JSON null; both
            // mean the template default.
            skinVal == null || skinVal == JSONObject.NULL -> null
            skinVal is String &&
                SKIN.matches(skinVal) && skinVal in allowed -> skinVal
            else -> return null
        }
        // The scene size is checked only after the template and skin have passed.
        if (scene.toString().toByteArray().size > MAX_SCENE_BYTES) return null
        // Through int(), 2.0 is read as 2, while "2" and 2.5 drop the drawing.
        val paragraphs = int(o.opt("paragraphs")) ?: return null
        if (paragraphs !in 1..6) return null
        val pack = int(o.opt("pack")) ?: return null
        if (pack !in 1..3) return null
        // `guard` is optional, and so are its fields; when present it must be an object.
        val g = when (val guardVal = o.opt("guard")) {
            // A missing guard becomes an empty object, so every guard field takes its default.
            null, JSONObject.NULL -> JSONObject()
            is JSONObject -> guardVal
            else -> return null
        }
        val lockedRaw = g.opt("locked")
        val locked = when (lockedRaw) {
            null, JSONObject.NULL -> emptyList<String>()
            is JSONArray -> {
                // A bad entry returns from drawing() itself, not just from the map, so one bad
                // name drops the whole drawing.
                if (lockedRaw.length() > MAX_LOCKED) return null
                (0 until lockedRaw.length()).map { i ->
                    (lockedRaw.opt(i) as? String)?.takeIf { PARAM.matches(it) } ?: return null
                }
            }
            else -> return null
        }
        val avoid = avoid(g.opt("avoid")) ?: return null
        // What the guard did, for the card to say. Optional but typed:
        // a wrong type is a card we do not print.
        val droppedSteps = when (val d = g.opt("droppedSteps")) {
            // Only a missing key defaults to 0. A JSON null is not a Number, so it drops the
            // drawing.
            null -> 0
            else -> int(d)?.takeIf { it in 0..6 } ?: return null
        }
        val shifted = when (val s = g.opt("shifted")) {
            null, JSONObject.NULL -> false
            is Boolean -> s
            else -> return null
        }
        // Duplicates are removed after the count check: ["a","a","a","a"] passes the cap of 4 and
        // is stored as ["a"].
        AskDrawing(
            sceneJson = scene.toString(),
            use = use,
            skin = skin,
            paragraphs = paragraphs,
            pack = pack,
            locked = locked.distinct(),
            avoidJson = avoid.toString(),
            shifted = shifted,
            droppedSteps = droppedSteps
        )
    } catch (e: Throwable) {
        null
    } }

    /**
     * avoid: a list of {"<param>":[number,...]} sets. Every value must be a
     * finite number and is kept as a double.
     */
    @Throws(JSONException::class)
    fun avoid(v: Any?): JSONArray? {
        // A missing or null avoid means no sets.
        if (v == null || v == JSONObject.NULL) return JSONArray()
        val sets = v as? JSONArray ?: return null
        if (sets.length() > MAX_AVOID) return null
        val kept = JSONArray()
        for (i in 0 until sets.length()) {
            val o = sets.opt(i) as? JSONObject ?: return null
            // A set must name 1 to 4 parameters, so {} drops the drawing.
            if (o.length() !in 1..MAX_AVOID_PARAMS) return null
            val out = JSONObject()
            val keys = o.keys()
            while (keys.hasNext()) {
                val param = keys.next()
                if (!PARAM.matches(param)) return null
                val toks = o.opt(param) as? JSONArray ?: return null
                if (toks.length() !in 1..MAX_AVOID_VALUES) return null
                val copy = JSONArray()
                for (t in 0 until toks.length()) {
                    val tok = toks.opt(t) as? Number ?: return null
                    // This rejects infinities, and NaN too, because any comparison with NaN is
                    // false. Integers are stored as doubles, so 3 is kept as 3.0.
                    val d = tok.toDouble().takeIf { Math.abs(it) <= Double.MAX_VALUE } ?: return null
                    copy.put(d)
                }
                out.put(param, copy)
            }
            kept.put(out)
        }
        return kept
    }

    /** The member as stored: the drawing written back out as v1 JSON. */
    @Throws(JSONException::class)
    fun member(d: AskDrawing): JSONObject =
        JSONObject().put("v", 1).put("scene", JSONObject(d.sceneJson))
            .put("paragraphs", d.paragraphs).put("pack", d.pack)
            .put(
                "guard",
                JSONObject().put("shifted", d.shifted).put("droppedSteps", d.droppedSteps)
                    .put("locked", JSONArray(d.locked)).put("avoid", JSONArray(d.avoidJson))
            )

    // Whole numbers within -1e6..1e6 only; no float where an integer was meant.
    private fun int(v: Any?): Int? {
        val n = v as? Number ?: return null
        val d = n.toDouble()
        // The ±1e6 range keeps toInt exact: 3.0 becomes 3, and 3.5 or 2e9 give null.
        if (d.isNaN() || d.isInfinite() || d != floor(d) || d !in -1e6..1e6) return null
        return d.toInt()
    }
}
