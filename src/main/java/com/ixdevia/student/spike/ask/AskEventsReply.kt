package com.ixdevia.student.spike.ask

import org.json.JSONArray
import org.json.JSONObject

/** The server's answer to one ask-events batch: ids taken, ids it already had, and ids refused with their code. */
data class AskEventsReply(
    val accepted: List<String>,
    val duplicates: List<String>,
    val rejected: List<Pair<String, String?>>,
) {
    companion object {
        /** `{accepted:[id], duplicates:[id], rejected:[{id, code}]}`; a malformed body throws JSONException. */
        fun parse(text: String): AskEventsReply {
            val o = JSONObject(text)
            fun ids(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
            val rejected = o.optJSONArray("rejected")
            return AskEventsReply(
                ids(o.optJSONArray("accepted")),
                ids(o.optJSONArray("duplicates")),
                (0 until (rejected?.length() ?: 0)).map {
                    rejected!!.getJSONObject(it).let { r -> r.getString("id") to (r.opt("code") as? String) }
                },
            )
        }
    }
}
