package com.ixdevia.student.spike.learn.engine

import com.ixdevia.student.spike.learn.course.Blocks

/** An ask-mode card. [tone] lets one ask set carry two registers:
 *  [TONE_AI] or [TONE_VERIFIED]. [cite] is the card's single cite chip;
 *  [cites] carries the card's own evidence sources. */
data class CardAsk(
    val type: String,
    val source: String,
    val content: Blocks,             // blocks JSON array
    val cite: CardCite?,
    val tone: String? = null,        // CardAsk.TONE_AI | TONE_VERIFIED | null
    val cites: List<CardCite> = emptyList(),
    /** The tool's own figure; dropped from the card if it fails to serialize. */
    val drawing: CardDrawing? = null,
) {
    /**
     * These strings go to the card player verbatim as "tone"; a null tone leaves the key out.
     */
    companion object {
        const val TONE_AI = "ai"
        const val TONE_VERIFIED = "verified"
    }
}
