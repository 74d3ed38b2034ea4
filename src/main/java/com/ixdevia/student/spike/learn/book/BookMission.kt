package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.CellState
import com.ixdevia.student.spike.learn.engine.CellStatus
import com.ixdevia.student.spike.learn.index.CellLabel
import com.ixdevia.student.spike.learn.index.PrintedRing

// Mission composition policy.
// Scout is up to SCOUT_MAX closable MCQ cells in wedge order.
// Fill targets holes, a few per ring, REOPENED first, then by wedge.
// Mixed is one round of MIXED_COUNT rotating among closable, open and
// closed-not-due cells, never a fresh-needed cell.
object BookMission {

    const val SCOUT_MAX = 8
    const val FILL_PER_RING = 2
    const val FILL_MAX = 4
    const val MIXED_COUNT = 6

    // Closable MCQ cells in wedge order, at most SCOUT_MAX.
    fun scoutCells(world: BookWorld, topicId: String): List<String> {
        val cells = world.board(topicId)?.second?.cells ?: emptyList()
        return cells.filter { it.ring == PrintedRing.MCQ && it.label == CellLabel.CLOSABLE }
            .sortedBy { it.wedge }.take(SCOUT_MAX).map { it.cellId }
    }

    // Fill targets: up to FILL_PER_RING holes per ring, REOPENED
    // before the rest, lowest wedge first among equals, then round-robin
    // across rings up to FILL_MAX total.
    fun pickHoles(
        world: BookWorld,
        holes: List<String>,
        cells: Map<String, CellStatus>
    ): List<String> {
        val perRing = LinkedHashMap<PrintedRing, MutableList<String>>()
        for (ring in BookWorld.RING_ORDER) {
            val picked = holes
                .mapNotNull { world.cell(it) }
                .filter { it.cell.ring == ring }
                .sortedWith(compareBy(
                    {
                        val state = cells[it.cellId]?.state
                        // Holes without a status sort with the non-REOPENED ones.
                        if (state == CellState.REOPENED) 0 else 1
                    },
                    { it.cell.wedge }
                ))
                .take(FILL_PER_RING)
            perRing[ring] = picked.map { it.cellId }.toMutableList()
        }
        val out = ArrayList<String>()
        // Each pass takes at most one id per ring. With two holes in each of rings A and B, the
        // output is A1, B1, A2, B2, capped at FILL_MAX. The loop ends once every list is empty.
        while (out.size < FILL_MAX && perRing.values.any { it.isNotEmpty() }) {
            for (ring in BookWorld.RING_ORDER) {
                if (out.size >= FILL_MAX) break
                perRing.getValue(ring).removeFirstOrNull()?.let { out.add(it) }
            }
        }
        return out
    }

    // Mixed composition over one round. Rotation priority: closable
    // (two passes), open, closed-not-due; skip any fresh-needed cell and
    // never repeat the previous cell back to back.
    fun mixedComposition(
        world: BookWorld,
        cellIds: List<String>,
        cells: Map<String, CellStatus>,
        count: Int = MIXED_COUNT
    ): List<String> {
        val ordered = cellIds.mapNotNull { world.cell(it) }
            .sortedWith(compareBy({ it.cell.ring.order }, { it.cell.wedge }))
            .map { it.cellId }
            .filter { cells[it]?.needsFresh != true }
        val closable = ordered.filter { cells[it]?.closableToday == true }
        // A closed cell with no review record counts as not due.
        val closed = ordered.filter { cells[it]?.state == CellState.CLOSED && cells[it]?.review?.due != true }
        val open = ordered.filter {
            cells[it]?.let { st -> st.state != CellState.CLOSED && !st.closableToday } == true
        }
        val queue = ArrayList<String>()
        queue.addAll(closable)
        queue.addAll(closable)  // second pass in the same round
        queue.addAll(open)
        queue.addAll(closed)
        val out = ArrayList<String>()
        while (out.size < count && queue.isNotEmpty()) {
            // Takes the first queued id that differs from the last output. If only copies of that
            // id remain, the loop stops short of count. For example, a queue of [a, a] yields just
            // [a].
            val idx = queue.indexOfFirst { it != out.lastOrNull() }
            if (idx < 0) break
            out.add(queue.removeAt(idx))
        }
        return out
    }
}
