/*
 * Builds ReportTarget values whose json string is a serialized JSON object, with one factory per
 * kind of target. The line factory nests its coordinates under a "line" key, while the others
 * produce flat objects holding an identifier and, for questions, an optional part.
 */
package com.ixdevia.student.spike.learn.store

import org.json.JSONException
import org.json.JSONObject

/**
 * Report target coordinates. [json] is a JSON object string built by the helpers below.
 */
data class ReportTarget(val json: String) {
    companion object {
        /**
         * revision is stored as a JSON number, not a string.
         */
        fun line(pageId: String, revision: Int, lineKey: String): ReportTarget = ReportTarget(
            JSONObject()
                .put(
                    "line",
                    JSONObject().put("pageId", pageId).put("revision", revision).put("lineKey", lineKey),
                )
                .toString(),
        )

        fun question(canonicalQuestionId: String, part: String? = null): ReportTarget {
            val question = JSONObject().put("canonicalQuestionId", canonicalQuestionId)
            // A null part is left out of the object rather than written as JSON null, so
            // question("q1") yields {"canonicalQuestionId":"q1"}.
            if (part != null) question.put("part", part)
            return ReportTarget(question.toString())
        }

        @Throws(JSONException::class)
        fun occurrence(occurrenceId: String): ReportTarget =
            ReportTarget(JSONObject().put("occurrenceId", occurrenceId).toString())

        @Throws(JSONException::class)
        fun source(sourceId: String): ReportTarget =
            ReportTarget(JSONObject().put("sourceId", sourceId).toString())

        @Throws(JSONException::class)
        fun item(itemId: String): ReportTarget =
            ReportTarget(JSONObject().put("itemId", itemId).toString())
    }
}
