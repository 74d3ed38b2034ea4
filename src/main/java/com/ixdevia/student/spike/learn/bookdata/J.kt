/*
 * Parses bytes into a JSONObject under strict rules, then reads typed fields from org.json objects
 * leniently. Bad UTF-8, a leading BOM, or text StrictJson refuses all throw BookDataException with
 * code SCHEMA through fail. The field readers return null or an empty list when a key is absent,
 * JSON null, or the wrong type. Helpers such as refList and name accept several shapes for the
 * same data, and deepEquals compares JSON trees structurally.
 */
package com.ixdevia.student.spike.learn.bookdata

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object J {

    /**
     * The Nothing return type lets callers use fail as an expression after ?: or in a catch
     * branch, as reqStr and obj do.
     */
    fun fail(code: String, where: String): Nothing = throw BookDataException(code, where)

    fun obj(bytes: ByteArray, where: String): JSONObject {
        val text = try {
            // REPORT makes invalid bytes throw instead of being replaced with U+FFFD, so corrupt
            // input fails as SCHEMA.
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            decoder.decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) {
            fail("SCHEMA", where)
        }

        // A leading UTF-8 BOM is rejected, as is anything StrictJson refuses.
        if (text.startsWith("\uFEFF") || !StrictJson.isValid(text)) {
            fail("SCHEMA", where)
        }

        // Any JSONException from the final parse maps to the same SCHEMA failure.
        return try {
            JSONObject(text)
        } catch (e: JSONException) {
            fail("SCHEMA", where)
        }
    }

    /**
     * A missing key and an explicit JSON null are treated alike, so every reader below returns
     * null for both.
     */
    fun has(o: JSONObject?, k: String): Boolean = o != null && o.has(k) && !o.isNull(k)

    fun str(o: JSONObject?, k: String): String? {
        if (!has(o, k)) return null
        // Only a real JSON string is returned; numbers and booleans are not turned into text.
        return when (val v = o!!.get(k)) {
            is String -> v
            else -> null
        }
    }

    /**
     * The failure location is the parent path plus the key: where "item" and key "kind" report
     * "item/kind".
     */
    fun reqStr(o: JSONObject, k: String, where: String): String = str(o, k) ?: fail("SCHEMA", "$where/$k")

    fun int(o: JSONObject?, k: String): Int? {
        if (!has(o, k)) return null
        val v = when (val raw = o!!.get(k)) {
            is Number -> raw.toDouble()
            else -> return null // "1" is not an int
        }
        // Rejects fractions and any magnitude above Int.MAX_VALUE: 3.0 gives 3, 2.5 gives null,
        // and Int.MIN_VALUE is rejected as well.
        if (v != Math.floor(v) || kotlin.math.abs(v) > Int.MAX_VALUE) return null
        return v.toInt()
    }

    fun long(o: JSONObject?, k: String): Long? {
        if (!has(o, k)) return null
        // Number.toLong truncates, so 2.5 reads as 2 here.
        val v = when (val raw = o!!.get(k)) {
            is Number -> raw.toLong()
            else -> return null // "1" is not a long
        }
        return v
    }

    /** Like [long], but a fraction reads as null rather than being cut: 2.5 gives null. */
    fun long_(o: JSONObject?, k: String): Long? {
        if (!has(o, k)) return null
        val v = o!!.get(k) as? Number ?: return null
        // Int and Long skip the floor check; other numbers pass only when whole, so 4.0 gives 4.
        return if (v is Int || v is Long || v.toDouble() == Math.floor(v.toDouble())) v.toLong() else null
    }

    fun bool(o: JSONObject?, k: String): Boolean? {
        if (!has(o, k)) return null
        return when (val v = o!!.get(k)) {
            is Boolean -> v
            else -> null
        }
    }

    fun obj(o: JSONObject?, k: String): JSONObject? {
        if (!has(o, k)) return null
        return o!!.get(k) as? JSONObject
    }

    fun arr(o: JSONObject?, k: String): JSONArray? {
        if (!has(o, k)) return null
        return o!!.get(k) as? JSONArray
    }

    fun objects(a: JSONArray?): List<JSONObject> {
        if (a == null) return emptyList()
        val out = ArrayList<JSONObject>(a.length())
        for (i in 0 until a.length()) {
            // Non-object entries are dropped silently, so [{}, 1, null] yields one object.
            val v = a.opt(i)
            if (v is JSONObject) out.add(v)
        }
        return out
    }

    fun objects(o: JSONObject?, k: String): List<JSONObject> = objects(arr(o, k))

    fun strings(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        val out = ArrayList<String>(a.length())
        for (i in 0 until a.length()) {
            val v = a.opt(i)
            if (v is String) out.add(v)
        }
        return out
    }

    fun strings(o: JSONObject?, k: String): List<String> = strings(arr(o, k))

    /**
     * A name is either a bare string, or an object where `bn` wins over
     * `text`, which wins over `en`.
     */
    fun name(v: Any?): String? = when (v) {
        is String -> v
        is JSONObject -> str(v, "bn") ?: str(v, "text") ?: str(v, "en")
        else -> null
    }

    fun firstStr(o: JSONObject?, vararg keys: String): String? {
        // Keys are tried in the given order; a key holding a non-string is skipped like an absent
        // one.
        for (k in keys) {
            val v = str(o, k)
            if (v != null) return v
        }
        return null
    }

    /**
     * A bare number is truncated by toInt, while an object goes through int, which rejects
     * fractions; startYear wins over year.
     */
    fun year(v: Any?): Int? = when (v) {
        is Number -> v.toInt()
        is JSONObject -> int(v, "startYear") ?: int(v, "year")
        else -> null
    }

    fun refs(o: JSONObject?, k: String): List<LineRef> {
        val cfg = if (has(o, k)) o!!.get(k) else null

        return refList(cfg)
    }

    /**
     * A string is one ref, arrays recurse per element, objects use lineRef, then ref, then lines:
     * ["a", {"ref":"b"}] gives refs a and b.
     */
    fun refList(v: Any?): List<LineRef> = when (v) {
        is String -> listOf(LineRef(v))
        is JSONArray -> (0 until v.length()).flatMap { refList(v.opt(it)) }
        is JSONObject -> {
            val ref = str(v, "lineRef") ?: str(v, "ref")
            if (ref != null) listOf(LineRef(ref)) else refList(v.opt("lines"))
        }
        else -> emptyList()
    }

    /**
     * `keys()` as a `List`, not a bare one-shot `Iterator`.
     */
    fun keys(o: JSONObject): List<String> {
        val it = o.keys()
        val out = ArrayList<String>()
        while (it.hasNext()) out.add(it.next())
        return out
    }

    /** Reads `review.status`, falling back to a flat `reviewStatus`. */
    fun reviewStatus(o: JSONObject?): String? = str(obj(o, "review"), "status") ?: str(o, "reviewStatus")

    /**
     * Structural JSON equality: key order is ignored, numbers compare by
     * their double value, and null equals `JSONObject.NULL`.
     */
    fun deepEquals(a: Any?, b: Any?): Boolean {
        // Kotlin null and JSON null count as equal, and neither equals any other value.
        if (a == null || a == JSONObject.NULL) return b == null || b == JSONObject.NULL

        return when {
            a is JSONObject && b is JSONObject -> {
                // Equal lengths plus every key of a being in b means the key sets match, so
                // checking one direction is enough.
                a.length() == b.length() && keys(a).all { b.has(it) && deepEquals(a.opt(it), b.opt(it)) }
            }
            a is JSONArray && b is JSONArray -> {
                a.length() == b.length() && (0 until a.length()).all { deepEquals(a.opt(it), b.opt(it)) }
            }
            // Comparing as doubles makes 1 and 1.0 equal.
            a is Number && b is Number -> a.toDouble() == b.toDouble()
            else -> a == b
        }
    }
}
