package com.ixdevia.student.spike.learn.index

/** One chapter's board. `bossExcluded` carries why bosses were left out. */
data class IndexBoard(
    val topicId: String,
    val chapterId: String,
    val order: Int,
    val loop: Boolean,
    val rings: List<PrintedRing>,
    val cells: List<IndexCell>,
    val bosses: List<BossEntry>,
    val bossExcluded: BossExcluded,
    val read: List<ReadTarget>,
)
