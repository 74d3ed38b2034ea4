package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.CellState
import com.ixdevia.student.spike.learn.engine.CellStatus
import com.ixdevia.student.spike.learn.engine.Phase
import com.ixdevia.student.spike.learn.engine.StudyTime
import com.ixdevia.student.spike.learn.engine.TopicStatus

/**
 * Which cells review today, and in what order. Pure: no clock, no storage.
 *
 * Priority (first claim wins):
 *  1. recheck — a re-check whose day has arrived
 *  2. repair  — a reopened cell whose repair day has arrived
 *  3. review  — the spaced-review queue says due
 *  4. fix     — the cell carries a fix exam id (at most three)
 *
 * Anything else is not on today's roster. Cells with an empty pool never are.
 */
object BookReview {

    /**
     * Day keys are compared as strings, so they must sort lexically in date order. Returns cell id
     * to phase, in roster order.
     */
    fun order(world: BookWorld, topics: Map<String, TopicStatus>, today: String): List<Pair<String, Phase>> {
        // Cells with no status in topics, or with an empty pool, never reach any phase.
        val slots = world.allCells().mapNotNull { ref ->
            topics[ref.topicId]?.cells?.get(ref.cellId)?.let { ref to it }
        }.filter { it.first.cell.pool.isNotEmpty() }

        // Insertion order is the roster order, and putIfAbsent lets an earlier phase keep a cell a
        // later phase also matches.
        val claimed = LinkedHashMap<String, Phase>()

        // 1. re-checks whose day arrived
        slots.filter { it.second.recheckDay != null && it.second.recheckDay!! <= today && !it.second.needsFresh }
            .sortedWith(compareBy({ it.first.cell.ring.order }, { it.first.cell.wedge }))
            .forEach { claimed.putIfAbsent(it.first.cellId, Phase.RECHECK) }

        // 2. reopened cells whose repair day arrived
        slots.filter { it.second.state == CellState.REOPENED && it.second.repairDay != null && it.second.repairDay!! <= today && !it.second.needsFresh }
            .sortedWith(compareBy({ it.first.cell.ring.order }, { it.first.cell.wedge }))
            .forEach { claimed.putIfAbsent(it.first.cellId, Phase.REPAIR) }

        // 3. spaced review due — most overdue first, then geometry
        slots.filter { it.second.review?.due == true }
            .sortedWith(compareBy<Pair<CellRef, CellStatus>>({ -StudyTime.daysBetween(it.second.review!!.dueDay!!, today) }, { it.first.cell.ring.order }, { it.first.cell.wedge }))
            .forEach { claimed.putIfAbsent(it.first.cellId, Phase.REVIEW) }

        // 4. unclaimed cells flagged with a fix exam, at most three
        slots.filter { it.second.fixExamId != null && it.first.cellId !in claimed && !it.second.needsFresh }
            .sortedWith(compareBy({ it.first.cell.ring.order }, { it.first.cell.wedge }))
            .take(3)
            .forEach { claimed.putIfAbsent(it.first.cellId, Phase.FIX) }

        // Each cell appears once: the priority groups in turn, and within each group its own sort.
        return claimed.entries.map { it.key to it.value }
    }
}
