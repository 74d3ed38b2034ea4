/*
 * Records deleted chapters and deleted papers; EMPTY is the state with neither deleted.
 */
package com.ixdevia.student.spike.delivery

import com.ixdevia.student.spike.learn.bookdata.ChapterKey

internal data class ContentState(
    val deletedChapters: List<ChapterKey>,
    val deletedPapers: List<String>,
) {
    companion object { val EMPTY = ContentState(emptyList(), emptyList()) }
}
