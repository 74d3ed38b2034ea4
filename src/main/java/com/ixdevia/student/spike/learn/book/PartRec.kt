/*
 * Holds one part's answer record and converts it to and from JSON.
 */
package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.Confidence
import com.ixdevia.student.spike.learn.engine.EventCodec.s
import com.ixdevia.student.spike.learn.engine.SelfMark
import org.json.JSONObject

/**
 * 單部件答題記錄：confidence、skipped、mark。
 */
data class PartRec(
    val part: String,
    val confidence: Confidence?,
    val skipped: Boolean,
    val mark: SelfMark?,
) {
    /**
     * Null confidence or mark is written as JSONObject.NULL, so the key stays present.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("part", part)
        .put("confidence", confidence?.code ?: JSONObject.NULL)
        .put("skipped", skipped)
        .put("mark", mark?.code ?: JSONObject.NULL)

    companion object {
        // A missing "part" makes getString throw. A missing "skipped" reads as false.
        fun from(o: JSONObject) = PartRec(
            part = o.getString("part"),
            confidence = Confidence.of(s(o, "confidence")),
            skipped = o.optBoolean("skipped"),
            mark = SelfMark.of(s(o, "mark")),
        )
    }
}
