/*
 * Holds the mutable state of one presented task and converts it to and from an org.json object.
 * toJson writes every field, and from rebuilds an instance by passing the five constructor values
 * and then assigning each mutable field in turn. Required keys are read with get calls, which
 * throw JSONException when absent. All other keys use opt calls or optional arrays, so a missing
 * key falls back to the same default the field starts with.
 */
package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.CellState
import com.ixdevia.student.spike.learn.engine.Confidence
import com.ixdevia.student.spike.learn.engine.EventCodec.s
import com.ixdevia.student.spike.learn.engine.Milestone
import com.ixdevia.student.spike.learn.engine.Outcome
import com.ixdevia.student.spike.learn.engine.SelfMark
import org.json.JSONArray
import org.json.JSONObject

/**
 * 引擎 Cur 的 JSON 映射。
 */
class Cur(
    val task: Task,
    val key: String,
    val cellId: String?,
    val occurrenceId: String,
    val grading: String,
    val presentedAt: Long,
) {
    var selected: String? = null
    var confidence: Confidence? = null
    var hints = 0
    /**
     * A linked set keeps insertion order and drops repeats; from re-adds entries one by one, so a
     * duplicated string in the JSON array collapses to one entry.
     */
    val assists = linkedSetOf<String>()
    var revealed = false
    var hintRevealed = false
    var outcome: Outcome? = null
    var selfMark: SelfMark? = null
    var skipped = false
    /**
     * Starts at -1, and from uses -1 as the optInt fallback, so a missing key restores the same
     * value a new instance has.
     */
    var solutionShown = -1
    var tone: String? = null
    var conflict = false
    var ungraded = false
    var hyperSoon = false
    var milestones: List<Milestone> = emptyList()
    /**
     * Both hit states are stored by enum name; from matches names against CellState.entries and
     * yields null for an unknown name instead of throwing.
     */
    var hitBefore: CellState? = null
    var hitAfter: CellState? = null
    var hitCounted = false
    var hitAssisted = false
    var bossCq: String? = null
    var bossPractice = false
    var bossParts: MutableList<String> = mutableListOf()
    var bossIndex = 0
    var bossRevealed = false
    /**
     * Serialized through PartRec.toJson and rebuilt through PartRec.from, keeping list order.
     */
    val partRecords = ArrayList<PartRec>()
    /**
     * Written out as the same JSONObject; from reads it with optJSONObject, so an absent or null
     * value gives null.
     */
    var bossResult: JSONObject? = null

    fun toJson(): JSONObject {
        // Each milestone is written by milestoneJson in list order and read back by milestoneFrom.
        val milJa = JSONArray().apply { milestones.forEach { put(milestoneJson(it)) } }
        val prJa = JSONArray().apply { partRecords.forEach { put(it.toJson()) } }
        // Nullable fields are written as JSONObject.NULL rather than omitted, so every key appears
        // in the output even when its value is absent.
        return JSONObject()
            .put("task", task.toJson())
            .put("key", key).put("cellId", cellId ?: JSONObject.NULL)
            .put("occurrenceId", occurrenceId).put("grading", grading)
            .put("presentedAt", presentedAt)
            .put("selected", selected ?: JSONObject.NULL)
            .put("confidence", confidence?.code ?: JSONObject.NULL)
            .put("hints", hints).put("assists", JSONArray(assists.toList()))
            .put("revealed", revealed).put("hintRevealed", hintRevealed)
            .put("outcome", outcome?.code ?: JSONObject.NULL)
            .put("selfMark", selfMark?.code ?: JSONObject.NULL)
            .put("skipped", skipped).put("solutionShown", solutionShown)
            .put("tone", tone ?: JSONObject.NULL).put("conflict", conflict)
            .put("ungraded", ungraded).put("hyperSoon", hyperSoon)
            .put("milestones", milJa)
            .put("hitBefore", hitBefore?.name ?: JSONObject.NULL)
            .put("hitAfter", hitAfter?.name ?: JSONObject.NULL)
            .put("hitCounted", hitCounted).put("hitAssisted", hitAssisted)
            .put("bossCq", bossCq ?: JSONObject.NULL)
            .put("bossPractice", bossPractice).put("bossParts", JSONArray(bossParts))
            .put("bossIndex", bossIndex).put("bossRevealed", bossRevealed)
            .put("partRecords", prJa)
            .put("bossResult", bossResult ?: JSONObject.NULL)
    }

    companion object {
        fun from(o: JSONObject): Cur {
            val c = Cur(
                Task.from(o.getJSONObject("task")), o.getString("key"),
                s(o, "cellId"), o.getString("occurrenceId"),
                o.getString("grading"), o.getLong("presentedAt"),
            )
            c.selected = s(o, "selected")
            c.confidence = Confidence.of(s(o, "confidence"))
            // optInt and optBoolean default to 0 and false, matching the field initializers, so an
            // absent key leaves the restored value unchanged.
            c.hints = o.optInt("hints")
            o.optJSONArray("assists")?.let { a ->
                for (i in 0 until a.length()) c.assists.add(a.getString(i))
            }
            c.revealed = o.optBoolean("revealed")
            c.hintRevealed = o.optBoolean("hintRevealed")
            c.outcome = Outcome.of(s(o, "outcome"))
            c.selfMark = SelfMark.of(s(o, "selfMark"))
            c.skipped = o.optBoolean("skipped")
            c.solutionShown = o.optInt("solutionShown", -1)
            c.tone = s(o, "tone")
            c.conflict = o.optBoolean("conflict")
            c.ungraded = o.optBoolean("ungraded")
            c.hyperSoon = o.optBoolean("hyperSoon")
            // The list is replaced only when the array is present; otherwise it stays empty.
            o.optJSONArray("milestones")?.let { a ->
                c.milestones = (0 until a.length()).map { milestoneFrom(a.getJSONObject(it)) }
            }
            c.hitBefore = s(o, "hitBefore")?.let { n -> CellState.entries.firstOrNull { it.name == n } }
            c.hitAfter = s(o, "hitAfter")?.let { n -> CellState.entries.firstOrNull { it.name == n } }
            c.hitCounted = o.optBoolean("hitCounted")
            c.hitAssisted = o.optBoolean("hitAssisted")
            c.bossCq = s(o, "bossCq")
            c.bossPractice = o.optBoolean("bossPractice")
            // Appends to the list created by the initializer, which is empty at this point.
            o.optJSONArray("bossParts")?.let { a ->
                for (i in 0 until a.length()) c.bossParts.add(a.getString(i))
            }
            c.bossIndex = o.optInt("bossIndex")
            c.bossRevealed = o.optBoolean("bossRevealed")
            o.optJSONArray("partRecords")?.let { a ->
                for (i in 0 until a.length()) c.partRecords.add(PartRec.from(a.getJSONObject(i)))
            }
            c.bossResult = o.optJSONObject("bossResult")
            return c
        }
    }
}
