package com.ixdevia.student.spike.resources

import com.ixdevia.student.spike.learn.bookdata.LineRef

/**
 * 行锚：书、版本、章节，起止行，可选的印刷页码与 fingerprint。
 */
data class LineAnchor(
    val bookId: String,
    val editionId: String,
    val bookChapterId: String,
    val from: LineRef,
    val to: LineRef,
    // nullable：无页码时为 null
    val printedPage: String?,
    val fingerprint: Fingerprint?,
)
