package com.ixdevia.student.spike.learn.book

/** What the guard will serve a question FOR — decides reserve math and fresh priority. */
enum class Purpose {
    LOOP,     // Ignores the reserve of closable cells.
    OUTSIDE,  // Keeps the reserve of closable cells.
    /**
     * REVIEW returns before the CLOSED check, so it can take a cell's last fresh concept.
     */
    REVIEW   // Skips the fresh and reserve checks.
}
