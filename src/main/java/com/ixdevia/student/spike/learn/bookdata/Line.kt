package com.ixdevia.student.spike.learn.bookdata

// ─── 行数据 ───────────────────────────────────────────────────────

data class Line(
    val ref: LineRef,
    val unit: String,
    val runs: List<Run>,
    val boxes: List<Box>,
    /** 行序。 */
    val order: Int,
    val textKey: String,
    /** 行的原样 JSON。 */
    val json: String,
)
