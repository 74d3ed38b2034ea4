/*
 * Holds one page scan's asset path, width, height and SHA-256 text.
 */
package com.ixdevia.student.spike.learn.bookdata

data class PageScan(
    val assetPath: String,
    val width: Int,
    val height: Int,
    val sha256: String,
)
