package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.Rights
import com.ixdevia.student.spike.resources.PageRes

/**
 * Everything needed to paint one page.
 */
data class PageDoc(
    val view: ReaderView,
    val look: DocLook,
    val page: ShelfPage,
    /** Section / exam heading for the page. */
    val title: String,
    val lines: List<Line>,
    /** Raw `blocks[]` JSON for tappable glossary spans; null = plain text. */
    val blocksJson: String?,
    val rights: Rights,
    /** The page's questions, each with its short answer. */
    val groups: List<AnswerGroup>,
    /** Target words answer-before-reveal has shown on this page. */
    val revealed: Set<String>,
    /** Topic ends on this page. */
    val ends: List<TopicEndDoc> = emptyList(),
    /** Eligible "this is the one!" lines on this page (empty = no such action). */
    val selection: List<LineRef> = emptyList(),
    /** The student's own picked + mastered lines here. */
    val highlight: List<LineRef> = emptyList(),
    /** Line the page scrolls to on open; null = top. */
    val focus: LineRef? = null,
    /** Whether "Find it now" exists for this page. */
    val scanAllowed: Boolean = false,
    /** This page's eligible lines as (word, simple sentence) pairs. Empty = no suggestions. */
    val examples: List<Pair<String, String>> = emptyList(),
    /** line id -> the simple line recorded to go with it. */
    val exampleLines: Map<String, String> = emptyMap(),
    /** line id -> the student's mark here. Absent = untouched. */
    val marks: Map<String, String> = emptyMap(),
    /** line id -> this student's total focused seconds. */
    val heat: Map<String, Int> = emptyMap(),
    /** The heat factor's name + hue. Null with no heat. */
    val heatKey: HeatKeyDoc? = null,
    /** Optional artwork for the page; null = none. */
    val res: PageRes? = null,
)
