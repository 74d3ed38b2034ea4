package com.ixdevia.student.spike.resources

/** A page's resources, by key. */
data class PageRes(
    val chips: Map<String, ChipDoc> = emptyMap(),
    val tiles: Map<String, TileDoc> = emptyMap(),
    val strips: List<StripDoc> = emptyList(),
    val ends: Map<String, EndResDoc> = emptyMap(),
    val scanTabs: Map<String, TileDoc> = emptyMap(),
) {
    fun isEmpty() = chips.isEmpty() && tiles.isEmpty() && strips.isEmpty()
        && ends.isEmpty() && scanTabs.isEmpty()
    /** Face ids of the picked chips, tiles and scan tabs, by key. */
    fun getPicks(): Map<String, List<String>> = buildMap {
        // All three share one map, so a key repeated across kinds keeps the last put: scan tab
        // over tile over chip. Strips and ends never contribute.
        chips.values.filter { it.pick }.forEach { put(it.key, it.faces.map { f -> f.id }) }
        tiles.values.filter { it.pick }.forEach { put(it.key, it.faces.map { f -> f.id }) }
        scanTabs.values.filter { it.pick }.forEach { put(it.key, it.faces.map { f -> f.id }) }
    }
    companion object { val NONE = PageRes() }
}
