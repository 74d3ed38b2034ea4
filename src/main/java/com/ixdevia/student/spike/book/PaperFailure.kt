package com.ixdevia.student.spike.book

import com.ixdevia.student.spike.delivery.InstallFailure

/** Why a paper's download stopped, and whether an earlier release of it is still installed. */
data class PaperFailure(
    val failure: InstallFailure,
    val hadPrevious: Boolean,
)
