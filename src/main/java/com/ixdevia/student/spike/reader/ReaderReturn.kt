package com.ixdevia.student.spike.reader

/** Destinations the reader can return to. */
enum class ReaderReturn { Question, Board, Back, BoardRead }
