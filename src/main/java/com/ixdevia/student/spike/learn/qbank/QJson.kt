/*
 * Reads and writes org.json values the way the query engine's JavaScript rules expect. The getters
 * go through v, which turns JSON null into Kotlin null, then narrow by type, giving null or an
 * empty list instead of throwing on a wrong type. truthy, jsString and jsNumber coerce values the
 * JavaScript way. write serialises compactly through writeEntries, writeItems and quote.
 */
package com.ixdevia.student.spike.learn.qbank

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * JSON helpers for the query engine, read with JavaScript value rules: a missing key and a JSON
 * null both read as null, [truthy] is JS truthiness, [jsString] and [jsNumber] are JS `String()`
 * and `Number()`, and [write] is `JSON.stringify`.
 */
internal object QJson {

    /** The value under [k]; missing key and JSON null give null. */
    fun v(o: JSONObject?, k: String): Any? = o?.opt(k)?.takeIf { it != JSONObject.NULL }

    fun obj(o: JSONObject?, k: String): JSONObject? = v(o, k) as? JSONObject

    /** The elements of an array value (JSON null elements as null); anything else is empty. */
    fun arr(x: Any?): List<Any?> {
        // A non-array value, even a string or an object, gives an empty list rather than an error.
        val a = x as? JSONArray ?: return emptyList()
        return (0 until a.length()).map { i -> a.opt(i)?.takeIf { it != JSONObject.NULL } }
    }

    fun arr(o: JSONObject?, k: String): List<Any?> = arr(v(o, k))

    /**
     * Elements of other types are dropped without error, so [{}, 3, null] gives one object.
     */
    fun objects(o: JSONObject?, k: String): List<JSONObject> = arr(o, k).filterIsInstance<JSONObject>()

    fun strings(o: JSONObject?, k: String): List<String> = arr(o, k).filterIsInstance<String>()

    /** Only real strings pass. */
    fun str(o: JSONObject?, k: String): String? = v(o, k) as? String

    /** Integral numbers in Int range; 7.0 gives 7, 2.5 and "7" give null. */
    fun int(o: JSONObject?, k: String): Int? {
        val d = (v(o, k) as? Number)?.toDouble() ?: return null
        // The double round trip accepts Long values too, but anything beyond Int.MAX_VALUE in
        // magnitude, like 3e9, gives null.
        return if (d == Math.floor(d) && kotlin.math.abs(d) <= Int.MAX_VALUE) d.toInt() else null
    }

    fun truthy(x: Any?): Boolean = when (x) {
        // NaN and 0 are falsy; an empty JSONArray or JSONObject is truthy, as in JavaScript.
        null, JSONObject.NULL -> false
        is Boolean -> x
        is Number -> x.toDouble().let { it != 0.0 && !it.isNaN() }
        is String -> x.isNotEmpty()
        else -> true
    }

    /**
     * Kotlin null stands for undefined and JSONObject.NULL for null. An array joins its elements
     * with commas and writes nulls as blanks, so [1, null, "a"] gives "1,,a".
     */
    fun jsString(x: Any?): String = when (x) {
        null -> "undefined"
        JSONObject.NULL -> "null"
        is String -> x
        is Double, is Float -> numberText(x.toDouble())
        is java.math.BigDecimal -> numberText(x.toDouble())
        is JSONArray -> arr(x).joinToString(",") { if (it == null) "" else jsString(it) }
        is JSONObject -> "[object Object]"
        else -> x.toString()
    }

    /**
     * A missing value reads as NaN, like undefined, and JSON null as 0. A string is trimmed first,
     * so " 12 " gives 12.0 and "" gives 0.0.
     */
    fun jsNumber(x: Any?): Double = when (x) {
        null -> Double.NaN
        JSONObject.NULL -> 0.0
        is Boolean -> if (x) 1.0 else 0.0
        is Number -> x.toDouble()
        is String -> x.trim().let { t ->
            when {
                t.isEmpty() -> 0.0
                t == "Infinity" || t == "+Infinity" -> Double.POSITIVE_INFINITY
                t == "-Infinity" -> Double.NEGATIVE_INFINITY
                DECIMAL.matches(t) -> t.toDouble()
                else -> Double.NaN
            }
        }
        else -> Double.NaN
    }

    /** Parses a JSON object; malformed text or another top-level value throws IllegalArgumentException. */
    fun parseObject(s: String): JSONObject =
        try {
            JSONObject(s)
        } catch (e: JSONException) {
            // Callers catch one exception type; the JSONException is kept as the cause.
            throw IllegalArgumentException(e.message, e)
        }

    /** Compact JSON of maps, lists, org.json values, strings, numbers, booleans and null; maps keep their order. */
    fun write(x: Any?): String = StringBuilder().also { write(it, x) }.toString()

    /**
     * Doubles that are NaN or infinite are written as null, like JSON.stringify. Int and Long go
     * out through toString, and unknown types as their quoted toString text.
     */
    private fun write(sb: StringBuilder, x: Any?) {
        when (x) {
            null, JSONObject.NULL -> sb.append("null")
            is String -> quote(sb, x)
            is Boolean -> sb.append(x)
            is Double, is Float, is java.math.BigDecimal -> (x as Number).toDouble().let { d ->
                sb.append(if (d.isNaN() || d.isInfinite()) "null" else numberText(d))
            }
            is Number -> sb.append(x.toString())
            is JSONObject -> writeEntries(sb, x.keys().asSequence().map { it to x.opt(it) })
            is Map<*, *> -> writeEntries(sb, x.entries.asSequence().map { it.key.toString() to it.value })
            is JSONArray -> writeItems(sb, (0 until x.length()).map { x.opt(it) })
            is Iterable<*> -> writeItems(sb, x.toList())
            is Array<*> -> writeItems(sb, x.toList())
            else -> quote(sb, x.toString())
        }
    }

    private fun writeEntries(sb: StringBuilder, entries: Sequence<Pair<String, Any?>>) {
        sb.append('{')
        var first = true
        for ((k, value) in entries) {
            if (!first) sb.append(',')
            first = false
            quote(sb, k)
            sb.append(':')
            write(sb, value)
        }
        sb.append('}')
    }

    private fun writeItems(sb: StringBuilder, items: List<Any?>) {
        sb.append('[')
        items.forEachIndexed { i, item ->
            if (i > 0) sb.append(',')
            write(sb, item)
        }
        sb.append(']')
    }

    private fun quote(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                else -> if (c < ' ') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
            }
        }
        sb.append('"')
    }

    /** JS number text: integral values without a fraction, so 2020.0 gives "2020". */
    private fun numberText(d: Double): String = when {
        d.isNaN() -> "NaN"
        d.isInfinite() -> if (d > 0) "Infinity" else "-Infinity"
        // Below 1e21 an integral double prints as plain digits, so 1e20 gives
        // 100000000000000000000; larger or fractional values use Kotlin's Double text, such as
        // 2.5.
        d == Math.floor(d) && kotlin.math.abs(d) < 1e21 -> java.math.BigDecimal(d).toPlainString()
        else -> d.toString()
    }

    /**
     * Accepts an optional sign, then digits with an optional point or a point followed by digits,
     * then an optional exponent; the whole trimmed string must match.
     */
    private val DECIMAL = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?$")
}
