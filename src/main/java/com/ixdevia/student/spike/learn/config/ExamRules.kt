/*
 * Holds one versioned exam rule set and its per-format rules, with a lookup of a format rule by
 * code.
 */
package com.ixdevia.student.spike.learn.config

/** Rule version — ref "<rulesId>@<version>" */
data class ExamRules(
    val rulesId: String,
    val version: Int,
    val goalIds: List<String>,
    val examId: String?,
    val formats: List<FormatRule>,
    val verified: Boolean,
    val labelKey: String,
    val level: String? = null,
    val validFromYear: Int? = null,
    val validToYear: Int? = null,
) {
    val ref: String get() = "$rulesId@$version"
    /**
     * Matches the code exactly and returns the first hit, so a later duplicate format is never
     * returned; gives null when nothing matches or formats is empty.
     */
    fun format(code: String): FormatRule? = formats.firstOrNull { it.format == code }
}
