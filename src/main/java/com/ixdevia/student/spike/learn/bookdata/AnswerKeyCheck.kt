/*
 * Stores a result string for one chapter, with viaGate false unless set.
 */
package com.ixdevia.student.spike.learn.bookdata

data class AnswerKeyCheck(val chapter: ChapterKey, val result: String, val viaGate: Boolean = false)
