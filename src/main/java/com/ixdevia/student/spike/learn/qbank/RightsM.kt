package com.ixdevia.student.spike.learn.qbank

import org.json.JSONObject

/** Rights: optional per-item line limit (read from "excerpt" first, then the top level)
 *  and the cross-book display mode, "reference-only" by default. */
internal class RightsM(val crossBookDisplay: String, val maxLinesPerItem: Int?) {
    companion object {
        val NONE = RightsM("reference-only", null)
        fun of(r: JSONObject?): RightsM {
            val rr = r ?: JSONObject()
            val ex = QJson.obj(rr, "excerpt")
            // The excerpt limit wins whenever the key exists there, even if the top level also
            // sets one.
            val max = if (ex != null && QJson.v(ex, "maxLinesPerItem") != null) QJson.int(ex, "maxLinesPerItem") else QJson.int(rr, "maxLinesPerItem")
            // A falsy value falls back to "reference-only" as well, not only a missing one.
            val cb = QJson.v(rr, "crossBookDisplay")?.let { if (QJson.truthy(it)) QJson.jsString(it) else null } ?: "reference-only"
            return RightsM(cb, max)
        }
    }
}
