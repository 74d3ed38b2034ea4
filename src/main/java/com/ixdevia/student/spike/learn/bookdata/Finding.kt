package com.ixdevia.student.spike.learn.bookdata

// One finding: a code, its severity and where it applies.
data class Finding(val code: String, val severity: String, val where: String)
