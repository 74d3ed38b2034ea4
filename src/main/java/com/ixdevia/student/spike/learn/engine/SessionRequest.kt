/*
 * Models where a session's questions come from as a sealed family of data classes and converts
 * them to and from org.json objects. Each variant maps to a session slot. toJson writes a "type"
 * string plus that variant's fields. fromJson reads the "type" string to pick the variant and
 * rebuilds it, returning null when it cannot. The type strings and keys written in toJsonObject
 * must match those read in fromJsonObject, or stored requests stop loading.
 */
package com.ixdevia.student.spike.learn.engine

import org.json.JSONArray
import org.json.JSONObject

/**
 * Describes where a session's questions come from.
 *
 * Persisted as JSON, so every variant needs a stable wire type.
 */
sealed interface SessionRequest {
  /** Quick checks and book illustrations run in the drawer slot; everything else in the main slot. */
  val slot: SessionSlot
    get() = when (this) {
      is BookIllustration, is QuickCheck -> SessionSlot.Drawer
      else -> SessionSlot.Main
    }

  data class Practice(val topicId: String) : SessionRequest

  data class PatternPractice(val patternId: String) : SessionRequest

  /**
   * Pattern ids are stored as a JSON array. On read, a missing array becomes an empty list.
   */
  data class Review(val patternIds: List<String>) : SessionRequest

  /** Practice a single question by its canonical id. */
  data class ExampleTry(val canonicalQuestionId: String) : SessionRequest

  /** Bank session: carries the query JSON and the question ids. */
  data class BankPractice(val queryJson: String, val ids: List<String>) : SessionRequest

  /**
   * Absent sectionId and limit are written as explicit JSON nulls and read back as null.
   */
  data class QuickCheck(
    val chapterId: String,
    val anchors: List<String>,
    val sectionId: String?,
    val limit: Int?,
  ) : SessionRequest

  /**
   * lateOverride is always written. On read it falls back to false when the key is missing.
   */
  data class Today(val planId: String, val lateOverride: Boolean = false) : SessionRequest

  data class BookIllustration(val illustrationId: String) : SessionRequest

  /** Boss duel over [topicId]; carries the duel and boss ids. */
  data class Boss(
    val topicId: String,
    val duelId: String?,
    val bossId: String?,
  ) : SessionRequest

  data class Mission(val topicId: String) : SessionRequest

  fun toJson(): String = toJsonObject().toString()

  companion object {
    // Malformed text and a missing required key both throw, since getString throws for absent
    // keys. Both cases end here as null, the same result as an unknown type.
    fun fromJson(json: String): SessionRequest? =
      try {
        fromJsonObject(JSONObject(json))
      } catch (e: Exception) {
        null
      }

    // Required fields use getString, so a missing one throws. Only fromJson catches that.
    internal fun fromJsonObject(o: JSONObject): SessionRequest? {
      fun s(key: String): String? = EventCodec.s(o, key)

      // Missing arrays read as an empty list.
      fun list(key: String): List<String> =
        o.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()

      // optString gives an empty string when "type" is absent, which falls through to else and
      // returns null.
      return when (o.optString("type")) {
        "practice" -> Practice(o.getString("topicId"))
        "pattern" -> PatternPractice(o.getString("patternId"))
        "review" -> Review(list("patternIds"))
        "example-try" -> ExampleTry(o.getString("canonicalQuestionId"))
        "bank" -> BankPractice(
          queryJson = o.getString("queryJson"),
          ids = list("ids"),
        )
        "quickcheck" -> QuickCheck(
          chapterId = o.getString("chapterId"),
          anchors = list("anchors"),
          sectionId = s("sectionId"),
          limit = if (o.has("limit") && !o.isNull("limit")) o.getInt("limit") else null,
        )
        "today" -> Today(o.getString("planId"), o.optBoolean("lateOverride", false))
        "illustration" -> BookIllustration(o.getString("illustrationId"))
        "boss" -> Boss(topicId = o.getString("topicId"), duelId = s("duelId"), bossId = s("bossId"))
        "mission" -> Mission(o.getString("topicId"))
        else -> null
      }
    }
  }
}

/**
 * Each branch writes the type string and keys that fromJsonObject expects. A new variant needs a
 * matching branch on both sides.
 */
fun SessionRequest.toJsonObject(): JSONObject {
  val o = JSONObject()
  when (this) {
    is SessionRequest.Practice -> { o.put("type", "practice"); o.put("topicId", topicId) }
    is SessionRequest.PatternPractice -> {
      o.put("type", "pattern")
      o.put("patternId", patternId)
    }
    is SessionRequest.Review -> { o.put("type", "review"); o.put("patternIds", JSONArray(patternIds)) }
    is SessionRequest.ExampleTry -> { o.put("type", "example-try"); o.put("canonicalQuestionId", canonicalQuestionId) }
    is SessionRequest.BankPractice -> {
      o.put("type", "bank")
      o.put("queryJson", queryJson)
      o.put("ids", JSONArray(ids))
    }
    is SessionRequest.QuickCheck -> {
      o.put("type", "quickcheck"); o.put("chapterId", chapterId); o.put("anchors", JSONArray(anchors))
      // Writing JSONObject.NULL keeps the key present. The reader's s(...) and isNull checks still
      // turn it back into null.
      if (sectionId != null) o.put("sectionId", sectionId) else o.put("sectionId", JSONObject.NULL)
      if (limit != null) o.put("limit", limit) else o.put("limit", JSONObject.NULL)
    }
    is SessionRequest.Today -> {
      o.put("type", "today"); o.put("planId", planId); o.put("lateOverride", lateOverride)
    }
    is SessionRequest.BookIllustration -> { o.put("type", "illustration"); o.put("illustrationId", illustrationId) }
    is SessionRequest.Boss -> {
      o.put("type", "boss"); o.put("topicId", topicId)
      if (duelId != null) o.put("duelId", duelId) else o.put("duelId", JSONObject.NULL)
      if (bossId != null) o.put("bossId", bossId) else o.put("bossId", JSONObject.NULL)
    }
    is SessionRequest.Mission -> { o.put("type", "mission"); o.put("topicId", topicId) }
  }
  // The returned object always has a "type" key, set by whichever branch matched.
  return o
}
