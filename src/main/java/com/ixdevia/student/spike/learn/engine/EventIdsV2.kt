/*
 * Builds event ids as strings: a kind prefix followed by the given values joined with colons. Only
 * `answer` and `shown` check their inputs, throwing IllegalArgumentException on bad ones; the
 * other builders concatenate whatever they are given.
 */
package com.ixdevia.student.spike.learn.engine

import com.ixdevia.student.spike.learn.index.QKey

/** Deterministic event-id helpers. */
object EventIdsV2 {
    fun answer(sessionId: String?, examId: String?, ordinal: Int, q: QKey): String {
        // The session id takes precedence over the exam id, and the call throws only when both are
        // null.
        val s = sessionId ?: examId ?: throw IllegalArgumentException("ANSWER_ID_SCOPE")
        require(ordinal >= 0) { "ANSWER_ID_ORDINAL" }
        return "answer:$s:$ordinal:${q.freshKey}"
    }
    fun shown(surface: String, uuid: String): String {
        // The surface must be one of EventCodecV2.SURFACES, and the uuid must match
        // EventCodecV2.UUID_RE.
        require(surface in EventCodecV2.SURFACES) { "SHOWN_ID_SURFACE" }
        require(EventCodecV2.UUID_RE.matches(uuid)) { "SHOWN_ID_UUID" }
        return "shown:$surface:$uuid"
    }
    // The part, when present, is appended as "#part".
    fun example(sessionId: String, q: QKey): String =
        "example:$sessionId:${q.canonicalQuestionId}${q.part?.let { "#$it" }.orEmpty()}"
    fun boss(sessionId: String, canonicalQuestionId: String): String =
        "boss:$sessionId:$canonicalQuestionId"
    fun examStart(examId: String): String = "exam-start:$examId"
    fun cqSelfMark(examId: String, part: String): String = "cq-selfmark:$examId:$part"
    fun reportFiled(reportId: String): String = "report-filed:$reportId"
}
