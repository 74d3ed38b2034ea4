package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.LineRef
import org.json.JSONArray
import org.json.JSONObject

// What a selection offers.
data class PassageActions(
    val refs: List<LineRef>,
    val questions: Int,
    val otherBooksItemId: String?,
    val pastItemIds: List<String>,
    val topicId: String?,
) {
    // Preset values as JSON: the selected lines, and the past item ids.
    val linePresetJson: String
        get() = JSONObject().put("line", JSONArray(refs.map { it.value })).toString()

    /**
     * Same shape as the line preset but keyed "item"; an empty id list still gives an empty array,
     * never a missing key.
     */
    val itemPresetJson: String
        get() = JSONObject().put("item", JSONArray(pastItemIds)).toString()
}
