package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.ChapterKey
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.index.IndexSection

// ─── Model ───────────────────────────────────────────────────────────────────

/** One course topic, resolved to lines in the book. */
data class TopicSpan(
    /** The book that carries it. */
    val paper: LoadedPaper,
    /** The topic's key. */
    val topicId: String,
    val title: String,
    /** The chapter the topic is read within. */
    val chapter: ChapterKey,
    /** The sections that make up the topic. */
    val sections: List<IndexSection>,
    /** The line where the topic ends. */
    val end: LineRef,
    /** Anchor lines within the topic; may be empty. */
    val anchors: List<LineRef>,
)
