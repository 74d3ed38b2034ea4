/*
 * Holds the whole mutable state of one session: identity fixed at construction, a task list, set
 * and map collections, and flat counters and flags. toJson writes every field into one JSON object
 * tagged "sv" 2, and companion parse rebuilds a BS from that text by the same keys. Each field
 * stored by toJson must also be read back in parse, or it resets to its default after a round
 * trip. Required values are taken in the constructor, while everything else is assigned
 * afterwards, with defaults when absent.
 */
package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.EventCodec.s
import com.ixdevia.student.spike.learn.engine.Milestone
import com.ixdevia.student.spike.learn.engine.SessionRequest

import org.json.JSONArray
import org.json.JSONObject

/**
 * State of a book-mode session: the planned task queue, the current view and
 * the running counters, persisted as JSON (schema version 2).
 */
internal class BS(
    val sessionId: String,
    val request: SessionRequest,
    val day: String,
    val startedAt: Long,
) {
    /**
     * Stays "" when absent on parse, because optString without a fallback returns an empty string.
     */
    var modeLabel: String = ""
    var topicId: String? = null
    /**
     * Order is kept: toJson writes tasks in list order, and parse appends them back by index.
     */
    val plan: ArrayList<Task> = ArrayList()
    var cursor: Int = 0

    /** Текущая фаза показа; по умолчанию «boundary». */
    var view: String = "boundary"
    var viewTask: Task? = null
    var cur: Cur? = null
    /**
     * The insertion-ordered sets keep their JSON array order stable across a round trip, and a
     * repeated entry in stored JSON collapses into one on parse.
     */
    val presented = LinkedHashSet<String>()
    val reinserted = LinkedHashSet<String>()
    val missedCells = LinkedHashSet<String>()
    /**
     * Written through the JSONObject map constructor and read back key by key with getString.
     */
    val startStates = LinkedHashMap<String, String>()
    val milestones = ArrayList<Milestone>()
    /**
     * Each counter below is restored with optInt or optLong, so a missing key reads back as 0.
     */
    var planned = 0
    var done = 0
    var inserted = 0
    var ordinal = 0
    var revealOrdinal = 0
    var sure = 0
    var assistedRight = 0
    var guess = 0
    var wrong = 0
    /**
     * Stored under the key "skipped", not under the field name; toJson and parse must agree on it.
     */
    var skippedCount = 0
    var answered = 0
    var paused = false
    var activeMs = 0L
    var lastAt = 0L
    var ended = false
    var sessionEvents = 0
    var readOpened = false
    var emptyNote: String? = null
    var shownUngraded = 0
    var missed = false
    var recovered = false
    var hinted = false
    var hintThenSolo = false

    /**
     * Null fields are written as JSONObject.NULL, so their keys are still present. The request is
     * nested as an object by re-parsing request.toJson(), so that text must be a JSON object, or
     * the constructor throws here, outside any catch.
     */
    fun toJson(): String = JSONObject()
        .put("sv", 2)
        .put("sessionId", sessionId)
        .put("request", JSONObject(request.toJson()))
        .put("day", day).put("startedAt", startedAt)
        .put("modeLabel", modeLabel)
        .put("topicId", topicId ?: JSONObject.NULL)
        .put("plan", JSONArray().also { a -> plan.forEach { a.put(it.toJson()) } })
        .put("cursor", cursor).put("view", view)
        .put("viewTask", viewTask?.toJson() ?: JSONObject.NULL)
        .put("cur", cur?.toJson() ?: JSONObject.NULL)
        .put("presented", JSONArray(presented.toList()))
        .put("reinserted", JSONArray(reinserted.toList()))
        .put("missedCells", JSONArray(missedCells.toList()))
        .put("startStates", JSONObject(startStates as Map<*, *>))
        .put("milestones", JSONArray().also { a -> milestones.forEach { a.put(milestoneJson(it)) } })
        .put("planned", planned).put("done", done).put("inserted", inserted)
        .put("ordinal", ordinal).put("revealOrdinal", revealOrdinal)
        .put("sure", sure).put("assistedRight", assistedRight).put("guess", guess)
        .put("wrong", wrong).put("skipped", skippedCount).put("answered", answered)
        .put("paused", paused).put("activeMs", activeMs).put("lastAt", lastAt)
        .put("ended", ended).put("sessionEvents", sessionEvents)
        .put("readOpened", readOpened).put("emptyNote", emptyNote ?: JSONObject.NULL)
        .put("shownUngraded", shownUngraded).put("missed", missed)
        .put("recovered", recovered).put("hinted", hinted)
        .put("hintThenSolo", hintThenSolo)
        .toString()

    companion object {
        /** Returns null for another schema version or any malformed input. */
        fun parse(json: String): BS? = try {
            val j = JSONObject(json)
            // A missing or non-numeric "sv" reads as -1, so it is rejected just like version 1 or
            // 3.
            if (j.optInt("sv", -1) != 2) {
                null
            } else {
                val req = j.getJSONObject("request")
                // A null result from fromJson is turned into an exception, so the catch below maps
                // it to null like other bad input.
                val request = SessionRequest.fromJson(req.toString()) ?: throw IllegalStateException("request")
                // sessionId, day and startedAt go through the getX calls, which throw when the key
                // is missing, so an entry lacking any of them parses to null.
                val session = BS(
                    j.getString("sessionId"), request,
                    j.getString("day"), j.getLong("startedAt"),
                )
                session.modeLabel = j.optString("modeLabel")
                session.topicId = s(j, "topicId")
                // getJSONObject throws for any non-object element, so one bad plan entry fails the
                // whole parse instead of being skipped.
                j.optJSONArray("plan")?.let { a -> for (i in 0 until a.length()) session.plan.add(Task.from(a.getJSONObject(i))) }
                session.cursor = j.optInt("cursor")
                // The fallback matches the field's own default, so older text without "view" lands
                // in the same phase.
                session.view = j.optString("view", "boundary")
                session.viewTask = j.optJSONObject("viewTask")?.let { Task.from(it) }
                session.cur = j.optJSONObject("cur")?.let { Cur.from(it) }
                j.optJSONArray("presented")?.let { a -> for (i in 0 until a.length()) session.presented.add(a.getString(i)) }
                j.optJSONArray("reinserted")?.let { a -> for (i in 0 until a.length()) session.reinserted.add(a.getString(i)) }
                j.optJSONArray("missedCells")?.let { a -> for (i in 0 until a.length()) session.missedCells.add(a.getString(i)) }
                // Each value is read with getString, so the map gets the same keys the stored
                // object holds.
                j.optJSONObject("startStates")?.let { o -> for (k in o.keys()) session.startStates[k] = o.getString(k) }
                j.optJSONArray("milestones")?.let { a -> for (i in 0 until a.length()) session.milestones.add(milestoneFrom(a.getJSONObject(i))) }
                session.planned = j.optInt("planned"); session.done = j.optInt("done")
                session.inserted = j.optInt("inserted"); session.ordinal = j.optInt("ordinal")
                session.revealOrdinal = j.optInt("revealOrdinal")
                session.sure = j.optInt("sure"); session.assistedRight = j.optInt("assistedRight"); session.guess = j.optInt("guess"); session.wrong = j.optInt("wrong")
                session.skippedCount = j.optInt("skipped"); session.answered = j.optInt("answered")
                session.paused = j.optBoolean("paused"); session.activeMs = j.optLong("activeMs"); session.lastAt = j.optLong("lastAt")
                session.ended = j.optBoolean("ended"); session.sessionEvents = j.optInt("sessionEvents"); session.readOpened = j.optBoolean("readOpened")
                session.emptyNote = s(j, "emptyNote")
                session.shownUngraded = j.optInt("shownUngraded")
                session.missed = j.optBoolean("missed")
                session.recovered = j.optBoolean("recovered")
                session.hinted = j.optBoolean("hinted"); session.hintThenSolo = j.optBoolean("hintThenSolo")
                session
            }
        } catch (e: Exception) {
            null
        }
    }
}
