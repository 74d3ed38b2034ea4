package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.LineRef

/** One search hit: a canonical line, where it lives, and its text. */
data class SearchRow(
  val ref: LineRef,
  /** Where the line lives, as displayed. */
  val page: String,
  /** The matched line's text. */
  val text: String,
  /** Optional secondary text; null when there is none. */
  val meta: String?,
)
