package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.Milestone
import com.ixdevia.student.spike.learn.engine.MilestoneKind
import org.json.JSONObject

/**
 * A missing topic or pattern is written as JSON null, so both keys are always present.
 */
fun milestoneJson(m: Milestone): JSONObject =
    JSONObject().put("kind", m.kind.name).put("at", m.at).put("day", m.day)
        .put("topicId", m.topicId ?: JSONObject.NULL).put("patternId", m.patternId ?: JSONObject.NULL)
        .put("xp", m.xp)

/**
 * Nothing stored in the JSON fills the sixth argument, so it always comes back null.
 */
fun milestoneFrom(o: JSONObject): Milestone =
    Milestone(
        MilestoneKind.valueOf(o.getString("kind")),
        o.getLong("at"),
        o.getString("day"),
        o.readStringOrNull("topicId"),
        o.readStringOrNull("patternId"),
        null,
        o.getInt("xp")
    )

/**
 * A missing key and a JSON null both read as null. Any other value becomes its string form.
 */
private fun JSONObject.readStringOrNull(key: String): String? = when {
    !has(key) || isNull(key) -> null
    else -> get(key).toString()
}
