package com.ixdevia.student.spike.mission

/** One example question listed on a sheet. */
data class BookExampleUi(
    val freshKey: String,
    val label: String,
)
