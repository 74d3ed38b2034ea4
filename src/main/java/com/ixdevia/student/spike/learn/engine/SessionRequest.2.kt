/*
 * Represents the closed set of session requests and turns each one into an org.json JSONObject.
 * The object's "type" string selects the kind, and the case's own fields sit beside it. Callers
 * build a case and then call toJsonObject. Because the when is exhaustive, a new subclass will not
 * compile until it gets a branch. Lists become JSONArray values.
 */
package com.ixdevia.student.spike.learn.engine

import org.json.JSONArray
import org.json.JSONObject

/**
 * The kinds of session that can be started. Each serializes to a JSON object tagged
 * with its `type` via [toJsonObject].
 */
sealed class SessionRequest {
    /**
     * Only planId and lateOverride are serialized; now stays on the object.
     */
    data class Today(val now: String, val planId: String? = null, val lateOverride: Boolean = false) : SessionRequest()
    /**
     * Serialized as "quickcheck" with chapterId, anchors, sectionId and limit; a null sectionId or
     * limit becomes JSONObject.NULL.
     */
    data class QuickCheck(val topicId: String, val chapterId: String, val anchors: List<String>, val sectionId: String? = null, val limit: Int? = null) : SessionRequest()
    data class Mission(val topicId: String) : SessionRequest()
    data class Practice(val topicId: String) : SessionRequest()
    data class PatternPractice(val patternId: String) : SessionRequest()
    data class Review(val patternIds: List<String>) : SessionRequest()
    /**
     * A null duelId or bossId maps to JSONObject.NULL, so both keys are always present.
     */
    data class Boss(val topicId: String, val duelId: String? = null, val bossId: String? = null) : SessionRequest()
    data class BookIllustration(val illustrationId: String) : SessionRequest()
    /**
     * queryJson is written as a plain string field, not parsed into nested JSON.
     */
    data class BankPractice(val queryJson: String, val ids: List<String>) : SessionRequest()
    /**
     * Tagged "example-try", with a hyphen, unlike the other type tags.
     */
    data class ExampleTry(val canonicalQuestionId: String) : SessionRequest()
}

/** Serializes the request; absent optional fields are written as JSON null. */
fun SessionRequest.toJsonObject(): JSONObject = when (this) {
    is SessionRequest.Today -> JSONObject().put("type", "today")
        .put("planId", planId)
        .put("lateOverride", lateOverride)
    is SessionRequest.QuickCheck -> JSONObject().put("type", "quickcheck")
        .put("chapterId", chapterId)
        .put("anchors", JSONArray(anchors))
        .put("sectionId", sectionId ?: JSONObject.NULL)
        .put("limit", limit ?: JSONObject.NULL)
    is SessionRequest.Mission -> JSONObject().put("type", "mission").put("topicId", topicId)
    is SessionRequest.Practice -> JSONObject().put("type", "practice").put("topicId", topicId)
    is SessionRequest.PatternPractice -> JSONObject().put("type", "pattern").put("patternId", patternId)
    is SessionRequest.Review -> JSONObject().put("type", "review").put("patternIds", JSONArray(patternIds))
    is SessionRequest.Boss -> JSONObject().put("type", "boss")
        .put("topicId", topicId)
        .put("duelId", duelId ?: JSONObject.NULL)
        .put("bossId", bossId ?: JSONObject.NULL)
    is SessionRequest.BookIllustration -> JSONObject().put("type", "illustration").put("illustrationId", illustrationId)
    is SessionRequest.BankPractice -> JSONObject().put("type", "bank")
        .put("queryJson", queryJson)
        .put("ids", JSONArray(ids))
    is SessionRequest.ExampleTry -> JSONObject().put("type", "example-try").put("canonicalQuestionId", canonicalQuestionId)
}
