package com.ixdevia.student.spike.learn.bookdata

/** Display rights for book content. */
data class Rights(
    val textDisplay: String,
    val scanDisplay: Boolean,
    val figureDisplay: Boolean,
    val crossBookDisplay: String,
    val maxLinesPerItem: Int?,
    val maxItemsPerView: Int?,
    val validUntil: String?,
)
