package com.ixdevia.student.spike.learn.index

import com.ixdevia.student.spike.learn.bookdata.ProductPin

/**
 * The materialised Learn index. `teaches`/`excluded` arrive as constructor data;
 * the lookups by id are built here lazily.
 */
class LearnIndex(
    val indexId: String,
    val builderVersion: String,
    val paperReleaseId: String,
    val channel: String,
    val chapterPins: List<ChapterPin>,
    val previousIndexId: String?,
    val rules: IndexRules,
    val boards: List<IndexBoard>,
    val sections: List<IndexSection>,
    val teaches: List<Teach>,
    val alternates: List<Alternate>,
    val excluded: List<Excluded>,
    val coverageJson: String,
) {
    /**
     * Null until set from inside the module after construction.
     */
    var paperIdentity: PaperIdentity? = null
        internal set

    var paperProducts: List<ProductPin> = emptyList()
        internal set

    var heldOutSet: List<Pair<String, String>> = emptyList()
        internal set

    /**
     * associateBy keeps the last board for a repeated topicId; cellsById does the same for cellId.
     */
    private val boardsById by lazy { boards.associateBy { it.topicId } }

    private val cellsById by lazy { boards.flatMap { it.cells }.associateBy { it.cellId } }

    private val entriesByFreshKey by lazy {
        val m = LinkedHashMap<String, Pair<IndexCell, PoolEntry>>()
        // putIfAbsent makes the first entry in board, cell, pool order win; later repeats of a
        // fresh key are unreachable.
        for (b in boards) for (c in b.cells) for (e in c.pool) m.putIfAbsent(e.freshKey, c to e)
        m
    }

    private val alternatesByKey by lazy { alternates.associateBy { it.conceptKey } }

    fun board(topicId: String): IndexBoard? = boardsById[topicId]

    fun cell(cellId: String): IndexCell? = cellsById[cellId]

    /** A pool entry's fresh key back to its cell and entry; the first occurrence wins. */
    fun entry(freshKey: String): Pair<IndexCell, PoolEntry>? = entriesByFreshKey[freshKey]

    /** Former cell an excluded question came from, if one is recorded. */
    fun formerCellOf(q: QKey): String? =
        excluded.firstOrNull { it.q == q && it.formerCellId != null }?.formerCellId

    /** Union of the teach questions for the given item ids (sorted, de-duplicated). */
    fun teachesFor(itemIds: Collection<String>): List<QKey> {
        val want = itemIds.toHashSet()
        // A set, so a question taught by several requested items appears once.
        val out = mutableSetOf<QKey>()
        for (t in teaches) if (t.itemId in want) out.addAll(t.questions)
        // A null part sorts as an empty part, so both order together within one question id.
        return out.sortedWith(compareBy({ it.canonicalQuestionId }, { it.part ?: "" }))
    }

    fun alternatesFor(conceptKey: String): Alternate? = alternatesByKey[conceptKey]
}
