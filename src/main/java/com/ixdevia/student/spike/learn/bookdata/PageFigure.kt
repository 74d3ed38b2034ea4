package com.ixdevia.student.spike.learn.bookdata

/** A figure on a page, with the keys of its caption lines. */
data class PageFigure(
    val figureKey: String,
    val box: Box,
    val assetPath: String?,
    val captionLineKeys: List<String>,
)
