package com.ixdevia.student.spike.learn.index

/** One printed cell at a wedge and ring. `excluded` maps an exclusion reason to a count. */
data class IndexCell(
    val cellId: String,
    val subtopicId: String,
    val ring: PrintedRing,
    val wedge: Int,
    val label: CellLabel,
    val pool: List<PoolEntry>,
    val excluded: Map<String, Int>,
)
