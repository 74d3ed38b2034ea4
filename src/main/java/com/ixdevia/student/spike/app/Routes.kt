/*
 * String values for route arguments: exam-source filters, book view modes, and where closing a
 * book returns to. Each group has a set of its allowed values; for example, BOOK_VIEWS holds
 * "text" and "scan".
 */
package com.ixdevia.student.spike.app

/** 题目来源筛选的取值。 */
const val EXAM_SOURCE_ALL = "all"
const val EXAM_SOURCE_PAST = "past"
const val EXAM_SOURCE_PAPER = "paper"
const val EXAM_SOURCE_BANK = "bank"
val EXAM_SOURCES = setOf(EXAM_SOURCE_ALL, EXAM_SOURCE_PAST, EXAM_SOURCE_PAPER, EXAM_SOURCE_BANK)

/** 书的两种视图。 */
const val BOOK_VIEW_TEXT = "text"
const val BOOK_VIEW_SCAN = "scan"
val BOOK_VIEWS = setOf(BOOK_VIEW_TEXT, BOOK_VIEW_SCAN)

/** 关闭书后返回到哪。 */
const val BOOK_RETURN_QUESTION = "question"
const val BOOK_RETURN_BOARD_READ = "board-read"
const val BOOK_RETURN_SESSION = "session"

/** 关闭后回 Ask。 */
const val BOOK_RETURN_ASK = "ask"

val BOOK_RETURNS = setOf(
    BOOK_RETURN_QUESTION,
    BOOK_RETURN_BOARD_READ,
    BOOK_RETURN_SESSION,
    BOOK_RETURN_ASK,
)
