package com.ixdevia.student.spike.learn.bookdata

import com.ixdevia.student.spike.learn.index.LearnIndex

// ─── 一本已就绪的书 ────

/** 一本已就绪的书：书数据、索引与各章 pin 状态。 */
data class LoadedPaper(
    val paper: PaperData,
    val index: LearnIndex,
    /** 章号 → pin 状态。 */
    val pins: Map<ChapterKey, ChapterPinStatus>,
)
