/*
 * Builds the ordered list of PageBlocks for a page from an optional JSON array of block
 * descriptions. Each JSON entry's line keys come from its grid rows, then its lineKeys, and page
 * lines not claimed by any entry are collected at the end.
 */
package com.ixdevia.student.spike.resources

import org.json.JSONArray

object PageBlocks {
    /**
     * One block per entry of [blocksJson]; lines that belong to no block surface as one rest block.
     * No blocks: one block per line.
     */
    fun of(blocksJson: String?, lineKeys: List<String>, headings: Set<String> = emptySet()): List<PageBlock> {
        // Null, unparsable or empty JSON all fall back to one block per line, keyed "l-" plus the
        // line key.
        val blocks = blocksJson?.let { runCatching { JSONArray(it) }.getOrNull() }
        if (blocks == null || blocks.length() == 0) {
            return lineKeys.map { PageBlock("l-$it", listOf(it), it in headings) }
        }
        val out = mutableListOf<PageBlock>()
        val placed = HashSet<String>()
        for (i in 0 until blocks.length()) {
            val b = blocks.optJSONObject(i) ?: continue
            // A missing or empty blockKey becomes "b" plus the entry index, so the third entry
            // would be "b2".
            val info = b.optString("blockKey").ifEmpty { "b$i" }
            val keys = mutableListOf<String>()
            // Grid cells are added in row order without deduplication, and non-string cells are
            // skipped.
            b.optJSONArray("grid")?.let { grid ->
                for (r in 0 until grid.length()) {
                    val row = grid.optJSONArray(r) ?: continue
                    for (c in 0 until row.length()) (row.opt(c) as? String)?.let(keys::add)
                }
            }
            // A lineKeys entry is appended only if it is not already in the block's keys.
            b.optJSONArray("lineKeys")?.let { ar ->
                for (c in 0 until ar.length())
                    (ar.opt(c) as? String)?.let { if (it !in keys) keys.add(it) }
            }
            placed.addAll(keys)
            out.add(PageBlock(info, keys, b.optString("kind") == "heading"))
        }
        // The rest block keeps the page's line order.
        val rest = lineKeys.filter { it !in placed }
        if (rest.isNotEmpty()) out.add(PageBlock("rest", rest, false))
        return out
    }
}
