package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.CellState
import com.ixdevia.student.spike.learn.engine.CellStatus
import com.ixdevia.student.spike.learn.engine.Derived
import com.ixdevia.student.spike.learn.index.CellLabel
import com.ixdevia.student.spike.learn.index.PoolEntry
import com.ixdevia.student.spike.learn.index.PoolRole

/**
 * The guard over a book's pool: says whether a cell is ready and whether a
 * question is safe to serve. Combines the engine's derived graph state with
 * the fresh ledger (questions not yet met).
 */
class PoolGuard(private val derived: Derived, private val taken: Set<String>) {

    fun cellStatus(cellId: String): CellStatus? {
        val ref = bookState.world.cell(cellId) ?: return null
        val topic = derived.topics[ref.topicId]
        return topic?.cells?.get(cellId)
    }
    /**
     * This must stay above reserve: reserve reads world during construction, and world reads
     * bookState, which would still be null if it were declared later.
     */
    private val bookState = book(derived)
    private val world get() = bookState.world
    private val today get() = bookState.today
    private val freshLedger get() = bookState.fresh
    /** Fresh items a closable cell keeps back from outside picks; read off
     * the first loaded paper's rules, 2 if none. */
    private val reserve: Int = world.papers.firstOrNull()?.index?.rules?.closableReserve ?: 2

    /** Is [key] still fresh today, given the keys in [extra]? */
    fun freshNow(key: String, extra: Set<String> = taken): Boolean =
        freshLedger.freshNow(key, today, extra)

    /** Are all live forms of this concept in the cell still fresh? */
    private fun distinctFresh(c: CellRef, distinct: String, extra: Set<String>): Boolean {
        val forms = world.live(c, today).filter { it.distinctKey == distinct }
        // A concept with no live forms today counts as spent, never as fresh.
        if (forms.isEmpty()) return false
        return forms.all { freshNow(it.freshKey, extra) }
    }

    /** How many distinct concepts in the cell are still fully fresh. */
    fun freshLeft(cellId: String, extra: Set<String> = taken): Int {
        val ref = world.cell(cellId) ?: return 0
        // Counts concepts, not forms. Five live forms spread over two concepts give at most 2.
        return world.live(ref, today).map { it.distinctKey }.distinct().count {
            distinctFresh(ref, it, extra)
        }
    }

    /**
     * Is this question safe to serve right now for [purpose]?
     * - Only live, non-held-out, unexpired questions of a known cell that
     *   does not need fresh items.
     * - REVIEW, and any concept that is no longer fresh, are always servable.
     * - A CLOSED cell keeps its last fresh concept.
     * - Outside a loop, a closable cell keeps [reserve] fresh concepts.
     */
    fun servable(e: PoolEntry, cellId: String, purpose: Purpose, extra: Set<String> = taken): Boolean {
        val builtin = e.role == PoolRole.QUESTION
        if (!builtin || e.heldOut || world.expired(e, today)) return false
        val status = cellStatus(cellId) ?: return false
        if (status.needsFresh) return false
        if (purpose == Purpose.REVIEW) return true
        // This cannot fail: cellStatus above returned null, and the method returned false, when
        // the cell was unknown.
        val ref = world.cell(cellId)!!
        // Serving a concept that is already spent uses up no fresh item, so no reserve applies.
        if (!distinctFresh(ref, e.distinctKey, extra)) return true
        val left = freshLeft(cellId, extra)
        // Example: with 1 fresh concept left, a CLOSED cell refuses; with 2 left, it serves one.
        return if (status.state == CellState.CLOSED) {
            left > 1
        } else {
            // Example: with reserve 2, a closable cell serves an outside pick at 3 fresh concepts
            // left and refuses at 2.
            purpose == Purpose.LOOP || ref.cell.label != CellLabel.CLOSABLE || left > reserve
        }
    }

    /**
     * Pick up to [n] outside questions safe under the reserve:
     * a group's fresh forms go as one atomic pack (never some).
     */
    fun pickOutside(candidates: List<String>, n: Int): List<String> {
        val batch = LinkedHashSet<String>()
        // This is a copy, so taken is left unchanged. Each accepted pack is added here, so later
        // checks see it as spent.
        val extra = HashSet(taken)
        for (key in candidates) {
            if (batch.size >= n) break
            if (key in batch || key in extra) continue
            val ref = world.entry(key) ?: continue
            val group = ref.entry.groupKey
            val atomic = if (group != null) {
                // The pack is every still-fresh live form of the group in this cell, not only the
                // candidate key.
                world.live(ref.cellRef, today)
                    .filter { it.groupKey == group && it.freshKey !in extra }
                    .map { it.freshKey }
            } else listOf(key)
            // A pack that would push the batch past n is skipped whole. Smaller later candidates
            // may still fit.
            if (atomic.isEmpty() || batch.size + atomic.size > n) continue
            val entries = atomic.mapNotNull { world.entry(it)?.entry }
            // If any member fails to resolve, the whole pack is dropped rather than served in
            // part.
            if (entries.size != atomic.size) continue
            // Members are checked before any of them joins extra, so no member counts another
            // member as spent.
            if (entries.all { servable(it, ref.cell.cellId, Purpose.OUTSIDE, extra) }) {
                batch.addAll(atomic)
                extra.addAll(atomic)
            }
        }
        return batch.toList()
    }
}
