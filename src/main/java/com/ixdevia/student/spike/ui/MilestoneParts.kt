package com.ixdevia.student.spike.ui

/**
 * A milestone label's parts, carried separately: the [title], and an optional
 * [detail] and [xp].
 */
data class MilestoneParts(val title: String, val detail: String?, val xp: String?)
