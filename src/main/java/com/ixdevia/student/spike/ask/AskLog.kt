package com.ixdevia.student.spike.ask

import org.json.JSONObject

/**
 * Builds the report block for one ask turn and its JSON body.
 *
 * The body has exactly these fields:
 *
 * ```
 * {
 * "v": 1,                                        // log schema version
 * "install": "...",                              // install id, must match AskAsker.PATTERN
 * "thread": "a...",                              // thread id, must match THREAD
 * "turn": 4,                                     // turn ordinal, 0-based, at most MAX_TURN
 * "turnAt": 1747612345678,                       // the turn's timestamp
 * "attempt": 2,                                  // send count, clamped to 1..MAX_ATTEMPT
 * "key": "question",                             // line | topic | question
 * "question": "...",                             // question keys only, else null
 * "chip": "check",                               // chip turns only, else null: starter|followup|hint|check
 * "faq": { "id": "faq-...", "version": 1 },      // the FAQ record, or null
 * "app": "..."                                   // app version, at most 32 chars
 * }
 * ```
 *
 * Bubble text is never part of the block; the only chip information sent is its kind.
 */
object AskLog {
    /**
     * Chip kinds, sent as the `chip` field; chipKind always returns one of these four.
     */
    const val CHIP_CHECK = "check"
    const val CHIP_FOLLOWUP = "followup"
    const val CHIP_HINT = "hint"
    const val CHIP_STARTER = "starter"

    /**
     * Key kinds, sent as the `key` field; keyKind maps every thread key to exactly one of these.
     */
    const val KEY_LINE = "line"
    const val KEY_QUESTION = "question"
    const val KEY_TOPIC = "topic"

    /** Log schema version (the `v` field). */
    const val VERSION = 1

    /** Highest turn ordinal a block accepts. */
    const val MAX_TURN = 31

    /** Cap on the reported attempt count. */
    const val MAX_ATTEMPT = 9

    /** Valid thread id: `a` followed by 4–24 lowercase base-36 characters. */
    val THREAD = Regex("^a[0-9a-z]{4,24}$")
    /**
     * Valid FAQ id: `faq-` followed by 4–40 lowercase base-36 characters. An id that fails this
     * drops the whole `faq` field to null.
     */
    val FAQ_ID = Regex("^faq-[a-z0-9]{4,40}$")

    /** A turn's id: thread, ordinal and the base-36 turn time. */
    fun turnId(thread: String, turn: Int, turnAt: Long): String =
        "$thread.$turn.${turnAt.coerceAtLeast(0).toString(36)}"

    /** The kind of a thread key: line, topic or question. */
    fun keyKind(k: AskThreadKey): String =
        when (k) {
            is AskThreadKey.Line -> KEY_LINE
            is AskThreadKey.Topic -> KEY_TOPIC
            is AskThreadKey.Question -> KEY_QUESTION
        }

    /**
     * The question id of a question key, taken from its fresh key with any `cq:` prefix
     * and `#…` suffix removed. Null for other keys, or when the id is blank or longer
     * than 120 characters.
     */
    fun questionId(k: AskThreadKey): String? {
        // Only question keys carry an id; line and topic keys report null here.
        val fresh = (k as? AskThreadKey.Question)?.freshKey ?: return null
        // For example, "cq:abc#2" gives "abc". Only one leading `cq:` is removed, and a key
        // without `#` is kept whole.
        val body = fresh.removePrefix("cq:").substringBefore('#')
        // An over-long id is dropped rather than cut, so a partial id is never sent.
        return body.takeIf { it.isNotBlank() && it.length <= 120 }
    }

    // All starter and care chip labels, de-duplicated.
    private val STARTERS: List<String> by lazy {
        (AskThreadCopy.STARTERS_LINE + AskThreadCopy.STARTERS_MCQ + AskThreadCopy.STARTERS_TOPIC +
            AskThreadCopy.STARTERS_QUESTION + AskThreadCopy.CARE_CHIPS).distinct()
    }

    /**
     * Which chip produced this send, keyed on the chip's label: the hint chip, one of the
     * two check chips, a starter, or otherwise a follow-up.
     */
    fun chipKind(q: String): String {
        // Both the sent text and every label go through the same norm, so they match on their
        // normalised forms.
        val n = AskThreadRules.norm(q)
        return when {
            // Hint and check are tested before the starter list, so a label that also appears
            // among starters or care chips still reports its own kind.
            n == AskThreadRules.norm("একটা হিন্ট দাও (উত্তর না বলে)") -> CHIP_HINT
            n == AskThreadRules.norm("আমার উত্তর মিলি\u09dfে দেখো") ||
                n == AskThreadRules.norm("বই\u09dfে উত্তর দেখাও") ->
                CHIP_CHECK
            // Any chip text matching none of the known labels is reported as a follow-up.
            STARTERS.any { AskThreadRules.norm(it) == n } -> CHIP_STARTER
            else -> CHIP_FOLLOWUP
        }
    }

    /** The turn's send count, clamped to 1..[MAX_ATTEMPT]. */
    fun attempt(r: AskTurnRecord): Int = r.sends.coerceIn(1, MAX_ATTEMPT)

    /**
     * Build the block for thread [t]'s turn [i] — `null` when the install id or thread id
     * is invalid, the turn does not exist, or [i] is outside 0..[MAX_TURN].
     */
    fun block(
        install: String?,
        t: AskThread,
        i: Int,
        app: String,
    ): AskLogBlock? {
        // A null or malformed install id yields no block.
        val inst = install?.takeIf { AskAsker.PATTERN.matches(it) } ?: return null
        // getOrNull also returns null for a negative index, so a negative turn never throws.
        val rec = t.turns.getOrNull(i) ?: return null
        // Turns past MAX_TURN may exist in the thread but are never reported.
        if (!THREAD.matches(t.id) || i !in 0..MAX_TURN) return null
        // Only the chip's kind is recorded; typed sends get a null chip.
        return AskLogBlock(
            install = inst,
            thread = t.id,
            turn = i,
            turnAt = rec.at,
            attempt = attempt(rec),
            key = keyKind(t.key),
            question = questionId(t.key),
            chip = if (rec.via == Via.Chip) chipKind(rec.q) else null,
            faq = faqRef(t),
            app = app.take(32),
        )
    }

    /** The FAQ record this thread was answered from, or null if the id or version is invalid. */
    fun faqRef(t: AskThread): AskFaqRef? =
        t.faqId?.takeIf { FAQ_ID.matches(it) }
            ?.let { id ->
                t.faqVersion?.let { v -> if (v >= 1) AskFaqRef(id, v) else null }
            }

    /** The POST body — exactly the block's fields plus `v`. */
    fun json(b: AskLogBlock): JSONObject =
        JSONObject()
            .put("v", VERSION)
            .put("install", b.install)
            .put("thread", b.thread)
            .put("turn", b.turn)
            .put("turnAt", b.turnAt)
            .put("attempt", b.attempt)
            .put("key", b.key)
            .put("question", b.question ?: JSONObject.NULL)
            .put("chip", b.chip ?: JSONObject.NULL)
            .put(
                "faq",
                b.faq?.let { JSONObject().put("id", it.id).put("version", it.version) } ?: JSONObject.NULL,
            ).put("app", b.app)
}
