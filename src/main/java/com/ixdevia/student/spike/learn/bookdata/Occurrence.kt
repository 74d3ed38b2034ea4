package com.ixdevia.student.spike.learn.bookdata

/**
 * One question or passage within a chapter. answer is declared in the body, so equals, hashCode,
 * toString and copy() ignore it, and a copy starts with an empty answer.
 */
data class Occurrence(
    // identity
    val occurrenceId: String,
    val chapter: ChapterKey, // owning chapter
    val kind: String, // question | passage
    val subtype: String?, // mcq | cloze | short_text | null
    val originId: String?, // grouping origin (e.g. worked-example); may be null
    val groupId: String?, // shared-stimulus group; null if solo

    // presentation (LineRef-backed)
    val number: String?, // shown question number
    val stem: List<LineRef>, // question text (never the item's options)
    val stimulus: List<LineRef>, // shared-group passage; empty when solo
    val options: List<McqOption>, // MCQ canonical A/B/C/D/E
    val parts: List<QPart>, // sub-part answer keys
    val keyLabel: String?, // recorded key label
    val keyLine: LineRef?, // key cell line

    // official truth
    val solution: List<LineRef>,
    val sourceLines: List<LineRef>,
    val sources: List<Source>,
    val answeredBy: List<AnsweredBy>,

    // policy
    val canonicalQuestionId: String,
    val confirmed: Boolean,
) {
    /** Book owning this occurrence's chapter. */
    val bookId: String get() = chapter.bookId

    /** True when this occurrence originates from a worked example. */
    val workedExample: Boolean get() = originId == "worked-example"

    /**
     * Official answer assigned by the engine; empty until one is assigned.
     */
    var answer: List<LineRef> = emptyList()
        /**
         * Only code in this module can assign answer; other callers can only read it.
         */
        internal set
}
