/*
 * Models one step of a learning plan and turns it into a JSONObject and back; from reads the same
 * keys that toJson writes.
 */
package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.AnswerMode
import com.ixdevia.student.spike.learn.engine.EventCodec.s
import com.ixdevia.student.spike.learn.engine.Phase
import org.json.JSONObject

data class Task(
    val t: String,                // item (which includes boss)
    val topicId: String? = null,
    val cellId: String? = null,
    val key: String? = null,
    val phase: Phase? = null,
    val mode: AnswerMode = AnswerMode.MISSION,
    val kind: String? = null,
    val purpose: Purpose = Purpose.LOOP,
    val leastRecent: Boolean = false,
    val planned: Boolean = true,
) {
    /**
     * True only when t is "item" or "boss" and the task is planned, so an unplanned boss returns
     * false.
     */
    val isItem: Boolean get() = (t == "item" || t == "boss") && planned

    /**
     * Null optional fields are written as JSON null, not left out; phase and mode are stored by
     * code, purpose by enum name.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("t", t)
        .put("topicId", topicId ?: JSONObject.NULL)
        .put("cellId", cellId ?: JSONObject.NULL)
        .put("key", key ?: JSONObject.NULL)
        .put("phase", phase?.code ?: JSONObject.NULL)
        .put("mode", mode.code)
        .put("kind", kind ?: JSONObject.NULL)
        .put("purpose", purpose.name)
        .put("leastRecent", leastRecent)
        .put("planned", planned)

    companion object {
        // Missing purpose gives LOOP and missing planned gives true, the same as the constructor
        // defaults; an unknown mode falls back to MISSION, while an unknown purpose name makes
        // valueOf throw.
        fun from(o: JSONObject) = Task(
            t = o.getString("t"),
            topicId = s(o, "topicId"),
            cellId = s(o, "cellId"),
            key = s(o, "key"),
            phase = Phase.of(s(o, "phase")),
            mode = AnswerMode.of(s(o, "mode")) ?: AnswerMode.MISSION,
            kind = s(o, "kind"),
            purpose = Purpose.valueOf(o.optString("purpose", "LOOP")),
            leastRecent = o.optBoolean("leastRecent"),
            planned = o.optBoolean("planned", true),
        )
    }
}
