package com.ixdevia.student.spike.book

import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.MyBook

/** The loaded past papers together with the user's own books. */
data class ShelfContent(
    val papers: List<LoadedPaper>,
    val myBooks: List<MyBook>,
)
