package com.ixdevia.student.spike.map

/**
 * Resume-capable state. [lineRef] is the chapter's resume coordinate; null when none is known.
 */
internal data class ResumeKnown(val lineRef: String?)
