/*
 * Describes one object fetch and round-trips it through JSON. Encode writes every field and stores
 * an absent q as JSON null. Decode rebuilds the request, and yields null for a missing or mistyped
 * field, a sha that fails the pattern, or an unknown purpose.
 */
package com.ixdevia.student.spike.resources

import org.json.JSONException
import org.json.JSONObject

/**
 * Everything needed to fetch one object by `sha256`, encodable as JSON.
 *
 * Decoding returns null for any malformed or invalid object.
 */
data class DlRequest(
  val sha: String,
  val bytes: Long,
  val purpose: MediaPurpose,
  val paperId: String,
  val resourceId: String,
  val q: String?,
  val small: Boolean = false,
) {
  @Throws(JSONException::class)
  fun encode(): JSONObject {
    return JSONObject()
      .put("sha", sha)
      .put("bytes", bytes)
      .put("purpose", purpose.wire)
      .put("paperId", paperId)
      .put("resourceId", resourceId)
      .put("q", q ?: JSONObject.NULL)
      .put("small", small)
  }

  companion object {
    fun decode(o: JSONObject): DlRequest? =
      runCatching {
        val sha = o.getString("sha")
        // This labelled return makes null the runCatching result, so decoding stops before the
        // request is built.
        if (!ResourceSetJson.SHA.matches(sha)) return@runCatching null
        // q comes back null when it was stored as JSON null or as any non-string value.
        DlRequest(
          sha = sha,
          bytes = o.getLong("bytes"),
          purpose = MediaPurpose.of(o.getString("purpose")) ?: return@runCatching null,
          paperId = o.getString("paperId"),
          resourceId = o.getString("resourceId"),
          q = o.opt("q") as? String,
          small = o.optBoolean("small", false),
        )
      }.getOrNull()
  }
}
