package com.ixdevia.student.spike.learn.index

import com.ixdevia.student.spike.learn.bookdata.ChapterKey

/** A chapter pinned to a release and the SHA-256 of its part. */
data class ChapterPin(val chapter: ChapterKey, val releaseId: String, val partSha256: String)
