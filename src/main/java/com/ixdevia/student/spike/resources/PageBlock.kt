package com.ixdevia.student.spike.resources

/** One run of a page's lines. */
data class PageBlock(val key: String, val lineKeys: List<String>, val heading: Boolean)
