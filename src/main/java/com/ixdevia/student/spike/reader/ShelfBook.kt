package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.Book
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper

/** A shelf entry: the loaded paper plus its book metadata and edition. */
data class ShelfBook(
  val paper: LoadedPaper,
  val book: Book,
  val editionId: String,
  val mine: Boolean,
)
