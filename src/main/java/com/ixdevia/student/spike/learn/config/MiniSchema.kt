/*
 * Checks a parsed JSON value against a schema by recursion, carrying a JSON pointer so the
 * returned SchemaError names where the first failure is. Each level checks type, enum and pattern,
 * then object members or array items, and returns at the first error.
 */
package com.ixdevia.student.spike.learn.config

import org.json.JSONArray
import org.json.JSONObject

/**
 * A small JSON-Schema subset for the config parts: `type` (object, array, string, integer,
 * number, boolean, null), `required`, `properties`, `additionalProperties` (a schema), `items`,
 * `enum` and `pattern`. [check] gives the first violation in document order, or null.
 */
object MiniSchema {
    fun check(schema: JSONObject, value: Any?): SchemaError? = check(schema, value, "")

    private fun check(s: JSONObject, v: Any?, path: String): SchemaError? {
        // A type mismatch returns at once, so the later keywords never see a value of the wrong
        // type.
        s.optString("type").takeIf { it.isNotEmpty() }?.let { if (!isType(v, it)) return SchemaError(path, "type") }
        s.optJSONArray("enum")?.let { e -> if ((0 until e.length()).none { Json.deepEquals(e.opt(it), v) }) return SchemaError(path, "enum") }
        // containsMatchIn is unanchored, so a pattern must use ^ and $ to match the whole string;
        // non-strings skip pattern.
        s.optString("pattern").takeIf { it.isNotEmpty() }?.let { p ->
            if (v is String && !Regex(p).containsMatchIn(v)) return SchemaError(path, "pattern")
        }
        if (v is JSONObject) {
            s.optJSONArray("required")?.let { r ->
                for (i in 0 until r.length()) if (!v.has(r.getString(i))) return SchemaError("$path/${Json.pointer(r.getString(i))}", "required")
            }
            val props = s.optJSONObject("properties")
            val extra = s.optJSONObject("additionalProperties")
            // Sorting the keys makes the reported violation the same whatever order org.json
            // yields them in. A key with neither a properties entry nor additionalProperties is
            // skipped unchecked.
            for (k in Json.keys(v).sorted()) {
                val sub = props?.optJSONObject(k) ?: extra ?: continue
                check(sub, v.opt(k), "$path/${Json.pointer(k)}")?.let { return it }
            }
        }
        if (v is JSONArray) s.optJSONObject("items")?.let { items ->
            for (i in 0 until v.length()) check(items, v.opt(i), "$path/$i")?.let { return it }
        }
        return null
    }

    /**
     * integer accepts 7.0 but refuses 7.5 and NaN, since NaN never equals its floor.
     */
    private fun isType(v: Any?, type: String): Boolean = when (type) {
        "object" -> v is JSONObject
        "array" -> v is JSONArray
        "string" -> v is String
        "boolean" -> v is Boolean
        "null" -> v == null || v == JSONObject.NULL
        "number" -> v is Number
        "integer" -> v is Int || v is Long || (v is Number && v.toDouble() == Math.floor(v.toDouble()) && !v.toDouble().isInfinite())
        else -> false
    }
}
