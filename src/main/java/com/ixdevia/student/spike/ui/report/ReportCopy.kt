/*
 * Supplies the report sheet's Bengali text. Numbers pass through bnDigits before they are shown,
 * and the counter reads its limit from ReportForm.NOTE_MAX, so the two cannot drift apart.
 */
package com.ixdevia.student.spike.ui.report

import com.ixdevia.student.spike.ui.bnDigits

/** The report sheet's words: kind labels, the note counter, target labels and the thanks. */
object ReportCopy {

    /**
     * The when covers every ReportKind without an else, so a new kind does not compile until it
     * gets a label here.
     */
    fun kind(kind: ReportKind): String = when (kind) {
        ReportKind.Text -> "লেখায় ভুল (বানান, শব্দ বাদ)"
        ReportKind.Answer -> "উত্তরে ভুল"
        ReportKind.Source -> "উৎস বা সাল ভুল"
        ReportKind.Link -> "ভুল পাতায় নিয়ে যায়"
        ReportKind.Rights -> "এটা এখানে থাকার কথা নয়"
        ReportKind.Other -> "অন্য সমস্যা"
    }

    /** "১২/৫০০": the note's length against [ReportForm.NOTE_MAX]. */
    fun counter(length: Int): String = bnDigits("$length/${ReportForm.NOTE_MAX}")

    /** A printed question: the book, then its number. */
    fun questionTarget(number: String, book: String): String = "$book · প্রশ্ন ${bnDigits(number)}"

    /** A place in a book: the book, then the page; the book alone when there is no page. */
    fun pageTarget(book: String, page: String): String =
        if (page.isBlank()) book else "$book · পৃষ্ঠা ${bnDigits(page)}"

    /**
     * Takes no input, so every report gets the same thanks whatever its kind or target.
     */
    fun confirmation(): String = "ধন্যবাদ! শিক্ষক দেখে ঠিক করবেন"
}
