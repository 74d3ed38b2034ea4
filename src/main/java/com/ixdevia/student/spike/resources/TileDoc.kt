/*
 * Tile whose key joins prefix and lineKey; pick when faces exceed one.
 */
package com.ixdevia.student.spike.resources

/* ── tiles ── */
data class TileDoc(val lineKey: String, val faces: List<ResFace>, val prefix: String = "rm") {
    val key get() = "$prefix-$lineKey"
    val pick get() = faces.size > 1
}
