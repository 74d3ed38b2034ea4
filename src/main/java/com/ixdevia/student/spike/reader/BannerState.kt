/*
 * Holds a required banner with old and new line refs; oldGone defaults to false.
 */
package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.LineRef

data class BannerState(
    val banner: AnchorBanner,
    val oldRefs: List<LineRef>,
    val newRefs: List<LineRef>,
    val oldGone: Boolean = false,
)
