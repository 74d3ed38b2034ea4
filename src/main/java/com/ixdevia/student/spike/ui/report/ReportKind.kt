/*
 * Lists six report kinds, each with the lowercase code stored on the report record.
 */
package com.ixdevia.student.spike.ui.report

/** What a student reports about an item; [code] is the kind the report record carries. */
enum class ReportKind(val code: String) {
    Text("text"),
    Answer("answer"),
    Source("source"),
    Link("link"),
    Rights("rights"),
    Other("other"),
}
