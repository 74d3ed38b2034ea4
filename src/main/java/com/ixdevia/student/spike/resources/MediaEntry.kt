/*
 * Holds one media record and converts it to and from JSONObject, checking sha against
 * ResourceSetJson.SHA and purpose against MediaPurpose wire names when decoding.
 */
package com.ixdevia.student.spike.resources

import org.json.JSONObject

data class MediaEntry(
    val sha: String,
    val bytes: Long,
    val purpose: MediaPurpose,
    val paperId: String,
    val resourceId: String,
    val q: String?, // "lo" or "hi", else null
    val at: Long,
) {
    /**
     * q is written as JSONObject.NULL rather than omitted, so the key is always present.
     */
    fun encode(): JSONObject = JSONObject()
        .put("sha", sha)
        .put("bytes", bytes)
        .put("purpose", purpose.wire)
        .put("paperId", paperId)
        .put("resourceId", resourceId)
        .put("q", q ?: JSONObject.NULL)
        .put("at", at)

    /** null when any required field is missing, the purpose is unknown or sha
     *  is malformed. */
    companion object {
        // A missing at becomes 0, and a q other than lo or hi becomes null without rejecting the
        // entry.
        fun decode(o: JSONObject): MediaEntry? = runCatching {
            MediaEntry(
                sha = o.getString("sha").takeIf { ResourceSetJson.SHA.matches(it) }!!,
                bytes = o.getLong("bytes"),
                purpose = MediaPurpose.of(o.getString("purpose"))!!,
                paperId = o.getString("paperId"),
                resourceId = o.getString("resourceId"),
                q = (o.opt("q") as? String)?.takeIf { it == "lo" || it == "hi" },
                at = o.optLong("at", 0L),
            )
        }.getOrNull()
    }
}
