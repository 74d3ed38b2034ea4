/*
 * One labelled section of an answer, holding text runs and separate final runs.
 */
package com.ixdevia.student.spike.learn.bookdata

data class AiAnswerPart(val label: String, val text: List<Run>, val final: List<Run>)
