package com.ixdevia.student.spike.ask

import kotlin.random.Random

/**
 * A saved conversation for one Ask thread and the key that finds it again.
 *
 * [id] is an internal id minted by [newId]; [key] identifies what the thread is about.
 */
data class AskThread(
    val id: String,
    val key: AskThreadKey,
    val topicId: String?,
    val originBook: String?,
    val createdAt: Long,
    val at: Long,
    val turns: List<AskTurnRecord> = emptyList(),
    val draft: String = "",
    val dictated: Boolean = false,
    val faqId: String? = null,
    val faqVersion: Int? = null,
) {
    companion object {
        private const val ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyz"

        /** "a" + the base-36 time + four random base-36 characters. */
        fun newId(now: Long, random: Random = Random.Default): String {
            // Negative times are clamped to zero so the id never carries a minus sign; now = 1000
            // gives "rs", so an id looks like "ars" followed by four characters.
            val time = now.coerceAtLeast(0L).toString(36)
            val rand = (1..4).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
            return "a$time$rand"
        }
    }
}
