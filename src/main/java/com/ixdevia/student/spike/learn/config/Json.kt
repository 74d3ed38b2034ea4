/*
 * Delegates equality and key listing to J, and escapes one JSON-Pointer segment, tilde before
 * slash so the ~1 just added is not escaped again.
 */
package com.ixdevia.student.spike.learn.config

import com.ixdevia.student.spike.learn.bookdata.J
import org.json.JSONObject

/** JSON helpers of the config contract. */
object Json {
    /** Structural equality: key order ignored, numbers by value (see [J.deepEquals]). */
    fun deepEquals(a: Any?, b: Any?): Boolean = J.deepEquals(a, b)

    fun keys(o: JSONObject): List<String> = J.keys(o)

    /** One JSON-Pointer reference token: `~` as `~0`, `/` as `~1`. */
    fun pointer(segment: String): String = segment.replace("~", "~0").replace("/", "~1")
}
