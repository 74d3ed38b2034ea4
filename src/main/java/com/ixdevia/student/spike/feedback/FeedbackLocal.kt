/*
 * Reads and writes feedback drafts and read marks in JSON objects that the caller passes in: open
 * and unread read a cache, while write, submitted and seen change a next object. Each draft
 * carries a token. After finish records a token, write refuses it, so a save racing a completed
 * send cannot bring the draft back. The finished tokens live only in memory for this instance.
 */
package com.ixdevia.student.spike.feedback

import java.util.UUID
import org.json.JSONObject

/**
 * The on-phone side of feedback kept in [FeedbackGraph]'s state: one draft per place the form
 * is opened from, and the revision of each item last seen. Drafts live under "drafts", read marks
 * under "seen".
 */
internal class FeedbackLocal {
    /** Tokens of drafts already sent; a late save under one of them is refused. */
    private val finished = HashSet<String>()

    fun open(cache: JSONObject, where: FeedbackContext): FeedbackDraft {
        val draft = cache.optJSONObject("drafts")?.optJSONObject(key(where))
            ?: return FeedbackDraft(UUID.randomUUID().toString())
        return FeedbackDraft(draft.getString("token"), draft.optString("kind", "problem"), draft.optString("text"))
    }

    fun write(next: JSONObject, where: FeedbackContext, token: String?, kind: String, text: String, now: Long): Boolean {
        if (token == null || token in finished) return false
        val drafts = next.optJSONObject("drafts") ?: JSONObject().also { next.put("drafts", it) }
        // Blank text deletes the draft instead of saving an empty one.
        if (text.isBlank()) drafts.remove(key(where))
        else drafts.put(key(where), JSONObject().put("token", token).put("kind", kind).put("text", text).put("savedAt", now))
        return true
    }

    fun submitted(next: JSONObject, where: FeedbackContext, token: String?) {
        next.optJSONObject("drafts")?.remove(key(where))
    }

    fun finish(where: FeedbackContext, token: String?) {
        token?.let(finished::add)
    }

    fun seen(next: JSONObject, id: String, revision: Long) {
        val seen = next.optJSONObject("seen") ?: JSONObject().also { next.put("seen", it) }
        seen.put(id, revision)
    }

    /** An item is unread while its revision is past the one seen; the sender has seen revision 1. */
    fun unread(cache: JSONObject, item: JSONObject): Boolean =
        item.optLong("revision", 1) > (cache.optJSONObject("seen")?.optLong(item.optString("id"), 1) ?: 1)

    private fun key(where: FeedbackContext) =
        listOf(where.source, where.bookId, where.chapterId, where.resourceId).joinToString("|")
}
