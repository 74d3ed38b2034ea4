package com.ixdevia.student.spike.learn.bookdata

/** A knowledge item that answers an occurrence; a null [part] means the whole occurrence. */
data class AnsweredBy(val itemId: String, val part: String?, val confirmed: Boolean)
