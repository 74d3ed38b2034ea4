package com.ixdevia.student.spike.learn.engine

/**
 * A tool answer's drawing, carried for the card player as its scene.
 * [copy] is the drawing's own caption data (CardJson.drawing).
 */
data class CardDrawing(
    val scene: String,        // Scene JSON object
    val avoid: String,        // string[] JSON
    val locked: List<String>,
    val paragraphs: Int,
    val key: String,
    val start: Int,
    val copy: String,         // JSON object
)
