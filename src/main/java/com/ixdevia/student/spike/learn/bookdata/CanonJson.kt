/*
 * Turns JSON-like values into one canonical text and hashes it with SHA-256, so equal content
 * always gives the same id. encode walks the value recursively through write, which dispatches on
 * type and hands objects to obj, which sorts members, and arrays to arr. Along the way it carries
 * the JSON pointer of the current position, so a refusal names where it happened.
 */
package com.ixdevia.student.spike.learn.bookdata

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The canonical JSON that content ids and hashes are computed over (`li1:`, `cr1:`, `kh1:`, part
 * hashes): object members sorted by key (UTF-16 order), no whitespace, strings escaped only where
 * JSON requires it, integers only. A value with no canonical form (a fraction, an integer beyond
 * 2^53 - 1, a non-JSON type) is refused with a [BookDataException] naming its JSON pointer.
 */
object CanonJson {
    /**
     * 2^53 - 1 is the largest integer a double holds exactly; integers outside plus or minus this
     * value are refused.
     */
    private const val MAX_SAFE = 9007199254740991L

    /** [value]: JSONObject, JSONArray, Map, Iterable, Array, String, Boolean, integral Number or null. */
    fun encode(value: Any?): String = StringBuilder().also { write(it, value, "") }.toString()

    /** Lowercase hex SHA-256 of the UTF-8 of [encode]. */
    fun hashOf(value: Any?): String = sha256Hex(encode(value).toByteArray(Charsets.UTF_8))

    /**
     * Masking with 0xff keeps a negative byte at two hex digits: -1 gives ff.
     */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private fun refuse(where: String): Nothing = throw BookDataException("NOT_CANONICAL", where)

    /**
     * Tilde is escaped before slash, so key a/b gives /a~1b, and the ~1 just added is not escaped
     * again.
     */
    private fun member(where: String, key: String) = where + "/" + key.replace("~", "~0").replace("/", "~1")

    /**
     * where is the JSON pointer of v; a map with a non-string key is refused at the map's own
     * pointer.
     */
    private fun write(sb: StringBuilder, v: Any?, where: String) {
        when (v) {
            null, JSONObject.NULL -> sb.append("null")
            is Boolean -> sb.append(v)
            is String -> string(sb, v)
            is Int, is Long, is Short, is Byte -> {
                val n = (v as Number).toLong()
                // An integer of exactly 2^53 is refused rather than written, since a double reader
                // could not keep it exact.
                if (n > MAX_SAFE || n < -MAX_SAFE) refuse(where)
                sb.append(n)
            }
            is Number -> {
                // A whole double within the safe range prints as the integer it is: 7.0 gives 7.
                val d = v.toDouble()
                // 2.5, NaN, infinity and 1e16 are all refused here.
                if (d.isNaN() || d.isInfinite() || d != Math.floor(d) || kotlin.math.abs(d) > MAX_SAFE) refuse(where)
                sb.append(d.toLong())
            }
            is JSONObject -> obj(sb, J.keys(v).map { it to v.opt(it) }, where)
            is Map<*, *> -> obj(sb, v.entries.map { (k, x) -> (k as? String ?: refuse(where)) to x }, where)
            is JSONArray -> arr(sb, (0 until v.length()).map { v.opt(it) }, where)
            is Iterable<*> -> arr(sb, v.toList(), where)
            is Array<*> -> arr(sb, v.toList(), where)
            else -> refuse(where)
        }
    }

    private fun obj(sb: StringBuilder, members: List<Pair<String, Any?>>, where: String) {
        sb.append('{')
        // sortedBy on String compares code units, so the order the members arrive in never changes
        // the output.
        members.sortedBy { it.first }.forEachIndexed { i, (k, x) ->
            if (i > 0) sb.append(',')
            string(sb, k)
            sb.append(':')
            write(sb, x, member(where, k))
        }
        sb.append('}')
    }

    private fun arr(sb: StringBuilder, items: List<Any?>, where: String) {
        sb.append('[')
        items.forEachIndexed { i, x ->
            if (i > 0) sb.append(',')
            write(sb, x, "$where/$i")
        }
        sb.append(']')
    }

    private fun string(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) {
            when {
                c == '"' -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c == '\b' -> sb.append("\\b")
                c == '\u000C' -> sb.append("\\f")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c == '\t' -> sb.append("\\t")
                c < ' ' -> sb.append("\\u%04x".format(c.code))
                else -> sb.append(c)
            }
        }
        sb.append('"')
    }
}
