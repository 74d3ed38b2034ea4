package com.ixdevia.student.spike.ask

/**
 * What the server's drawing object reads as: the drawing, when one is shown,
 * the outcome word, and an error id when one was given.
 */
data class AskDrawResult(
    val drawing: AskDrawing?,
    val outcome: String,
    // The error id, when one was given.
    val code: String?
)
