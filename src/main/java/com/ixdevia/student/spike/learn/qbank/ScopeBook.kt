package com.ixdevia.student.spike.learn.qbank

import com.ixdevia.student.spike.learn.bookdata.ChapterKey

/** A chapter in a revision scope, with whether it is installed. */
data class ScopeBook(val chapter: ChapterKey, val installed: Boolean)
