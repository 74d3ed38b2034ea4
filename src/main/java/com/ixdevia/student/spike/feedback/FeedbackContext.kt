package com.ixdevia.student.spike.feedback

import org.json.JSONObject

data class FeedbackContext(
    val source: String = "app",
    val label: String = "Boial অ্যাপ",
    val bookId: String? = null,
    val chapterId: String? = null,
    val resourceId: String? = null,
) {
    fun json(): JSONObject = JSONObject()
        .put("label", label.take(220))
        .put("bookId", bookId)
        .put("chapterId", chapterId)
        .put("resourceId", resourceId)
}
