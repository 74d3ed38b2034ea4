package com.ixdevia.student.spike.mission

/** One wedge folder of tiles. */
data class TypeGroupUi(
    val wedge: Int,
    val title: String,
    val tiles: List<TypeTileUi>,
)
