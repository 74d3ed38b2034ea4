package com.ixdevia.student.spike.learn.index

import com.ixdevia.student.spike.learn.bookdata.ChapterKey
import com.ixdevia.student.spike.learn.bookdata.LineRef

/** A chapter's section for one subtopic, spanning the lines `from`..`to`. */
data class IndexSection(
    val chapter: ChapterKey,
    val subtopicId: String,
    val from: LineRef,
    val to: LineRef,
)
