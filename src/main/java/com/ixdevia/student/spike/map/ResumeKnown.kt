package com.ixdevia.student.spike.map

/**
 * Resume-capable state. [lineRef] is the chapter's resume coordinate; null when none is known.
 */
private data class ResumeKnown(val lineRef: String?)
