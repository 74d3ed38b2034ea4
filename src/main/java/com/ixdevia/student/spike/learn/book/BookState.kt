package com.ixdevia.student.spike.learn.book

/** Everything a surface can read, folded from history. */
class BookState(
    val world: BookWorld,
    val history: BookHistory,
    val fresh: Freshness,
    val folds: Map<String, BookCellFold>,
    val today: String,
    val now: Long,
    /** Boss rooms the student has passed. */
    val bossPassed: Set<String>,
    val coveredTopics: Map<String, Boolean>,
)
