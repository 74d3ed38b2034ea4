/*
 * Groups an answer's flagged statements, text runs, labelled parts, doubt runs and referenced
 * lines.
 */
package com.ixdevia.student.spike.learn.bookdata

data class AiAnswer(
    val answerId: String,
    val occurrenceId: String,
    val label: String?,
    val statements: List<Pair<String, Boolean>>,
    val text: List<Run>,
    val parts: List<AiAnswerPart>,
    val doubt: List<Run>,
    val basedOn: List<LineRef>,
    val check: String,
)
