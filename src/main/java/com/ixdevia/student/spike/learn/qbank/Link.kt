/*
 * Turns JSON objects into topic links with an optional topic id and two status flags.
 */
package com.ixdevia.student.spike.learn.qbank

import org.json.JSONObject

internal class Link(
    val topicId: String?,
    val statusAbsent: Boolean,
    val confirmed: Boolean,
) {
    companion object {
        /**
         * A missing status gives statusAbsent true and confirmed false, because opt returns null
         * for an absent key.
         */
        fun of(l: JSONObject) = Link(
            QJson.v(l, "topicId")?.let { QJson.jsString(it) },
            statusAbsent = !l.has("status"),
            confirmed = l.opt("status") == "confirmed",
        )

        /**
         * Array entries that are not JSON objects are skipped.
         */
        fun list(v: Any?): List<Link> =
            QJson.arr(v).filterIsInstance<JSONObject>().map { of(it) }
    }
}
