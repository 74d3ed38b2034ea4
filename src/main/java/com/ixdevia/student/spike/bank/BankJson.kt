/*
 * Renders a JSON value as canonical text, recursing through objects and arrays and sorting object
 * keys, so equal content gives identical strings.
 */
package com.ixdevia.student.spike.bank

import org.json.JSONArray
import org.json.JSONObject

object BankJson {
    fun ordered(o: JSONObject): String = value(o)

    fun value(v: Any?): String = when {
        v == null || v == JSONObject.NULL -> "null"
        v is JSONObject ->
            v.keys().asSequence().sorted().joinToString(",", "{", "}") {
                JSONObject.quote(it) + ":" + value(v.opt(it))
            }
        v is JSONArray ->
            (0 until v.length()).joinToString(",", "[", "]") { value(v.opt(it)) }
        v is String -> JSONObject.quote(v)
        v is Boolean -> v.toString()
        v is Number -> JSONObject.numberToString(v)
        else -> JSONObject.quote(v.toString())
    }
}
