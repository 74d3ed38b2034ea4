package com.ixdevia.student.spike.learn.bookdata

/** A search token: its [text] and its span [from] until [to] in the key1 string it was cut from. */
data class Token(val text: String, val from: Int, val to: Int)
