package com.ixdevia.student.spike.bank

import com.ixdevia.student.spike.learn.index.QKey
import com.ixdevia.student.spike.ui.report.ReportCopy

import org.json.JSONObject

/**
 * The pure, JVM-testable logic behind the in-bank report action: the target label shown on the
 * report sheet and the target JSON a report carries.
 */
object BankReport {

    /**
     * The one-line label of what is being reported. A card with a question number reads as a question
     * target; otherwise it falls back to the page target. Without a source it names the question bank.
     */
    fun targetLabel(source: JSONObject?): String {
        if (source == null) return "প্রশ্ন ব্যাংক"
        val book = source.optString("book")
        // The null check keeps a JSON null from being read as text; trailing dots are trimmed, so
        // "12." gives "12" and "." falls back to the page target.
        val raw = if (source.isNull("number")) null else source.optString("number").trimEnd('.').takeIf { it.isNotEmpty() }
        return if (raw != null) ReportCopy.questionTarget(raw, book) else ReportCopy.pageTarget(book, source.optString("page"))
    }

    /** The report target for a q.key: `canonicalQuestionId` plus `part` (JSON null when absent). */
    fun targetJson(q: QKey): String =
        JSONObject().put("canonicalQuestionId", q.canonicalQuestionId).put("part", q.part ?: JSONObject.NULL).toString()
}
