package com.ixdevia.student.spike.learn.engine

/**
 * Счётчики плиток доски:
 *  - [total]    — всего плиток на доске;
 *  - [started]  — тронутые (в состоянии SCRATCH или REOPENED);
 *  - [closed]   — закрытые.
 * [scratched] / [repair] — из тронутых: в состоянии SCRATCH и REOPENED.
 */
data class BoardCounts(
    val total: Int,
    val started: Int,
    val closed: Int,
    val scratched: Int,
    val repair: Int,
) {
    /** Тронутые вместе с закрытыми. */
    val touched: Int get() = started + closed

    companion object {
        /**
         * started always equals scratched plus repair; cells in any other non-closed state count
         * only toward total. An empty collection gives all zeros.
         */
        fun of(cells: Collection<CellStatus>): BoardCounts = BoardCounts(
            total = cells.size,
            started = cells.count { it.state == CellState.SCRATCH || it.state == CellState.REOPENED },
            closed = cells.count { it.state == CellState.CLOSED },
            scratched = cells.count { it.state == CellState.SCRATCH },
            repair = cells.count { it.state == CellState.REOPENED },
        )

        /**
         * Only the values of the topic's cell map are counted, so its keys play no part.
         */
        fun of(topic: TopicStatus): BoardCounts = of(topic.cells.values)

        /** Сводка по набору тем; неизвестные темы не дают плиток. */
        fun of(derived: Derived, topicIds: Collection<String>): BoardCounts =
            of(topicIds.flatMap { derived.topics[it]?.cells?.values ?: emptyList() })
    }
}
