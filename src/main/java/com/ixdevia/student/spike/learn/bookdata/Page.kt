package com.ixdevia.student.spike.learn.bookdata

/**
 * One page's full content; stub holds its identity and place in the book.
 */
data class Page(
    val stub: PageStub,
    val revision: Int,
    val lineKeyScheme: String,
    val scan: PageScan?,
    val lines: List<Line>,
    /** The page's remaining blocks as JSON text. */
    val blocksJson: String,
    val figures: List<PageFigure>,
)
