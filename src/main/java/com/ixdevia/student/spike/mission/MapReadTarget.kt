/*
 * Target of a read action: line, page, and optional book and edition ids.
 */
package com.ixdevia.student.spike.mission

data class MapReadTarget(
    val lineRef: String,
    val bookId: String?,
    val editionId: String?,
    val pageId: String,
    val continues: Boolean,
)
