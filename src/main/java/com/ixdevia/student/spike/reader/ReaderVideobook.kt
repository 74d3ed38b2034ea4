package com.ixdevia.student.spike.reader

/** The reader's videobook slot — label, accessibility description and open action. */
internal class ReaderVideobook(
    val label: String,
    val description: String,
    val open: (from: String) -> Unit,
)
