/*
 * Holds one occurrence of a question in a book, with its parts, references, topic links and answer
 * flags. Rights count and sources are set after construction. The installed flag reads the given
 * line source on first access.
 */
package com.ixdevia.student.spike.learn.qbank

import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LineSource

internal class Occ(
    val id: String,
    val cq: String,
    val bookId: String,
    val editionId: String?,
    val bookChapterId: String?,
    val kind: String?,
    val subtype: String?,
    val originId: String?,
    val countsAsPastPaper: Boolean,
    val confirmed: Boolean,
    val visible: Boolean,
    val bookOrder: DoubleArray,
    val current: Boolean,
    val book: BookM?,
    val parts: List<PartM>,
    val refs: List<String>,
    val textRefs: List<String>,
    val topicLinks: List<Link>,
    val answeredBy: List<Answered>,
    val stemPages: List<String>,
    val hasPrintedAnswer: Boolean,
    val printedAny: Boolean,
    val hasSolution: Boolean,
    lines: LineSource,
) {
    val partLabels: List<String?> = parts.map { it.label }
    var rightsCount: Int = 0
    var sources: List<Src> = emptyList()

    // Installed when there is at least one text ref and every one resolves to a line.
    val installed: Boolean by lazy {
        // An empty ref list gives false. Otherwise each ref is looked up in order, and the check
        // stops at the first one that does not resolve.
        textRefs.isNotEmpty() && textRefs.all { lines.line(LineRef(it)) != null }
    }
}
