/*
 * Bundles a paper, board, cell and pool entry; cellRef builds a new CellRef from the first three
 * on each access, leaving out the entry.
 */
package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.index.IndexBoard
import com.ixdevia.student.spike.learn.index.IndexCell
import com.ixdevia.student.spike.learn.index.PoolEntry

data class EntryRef(
    val paper: LoadedPaper,
    val board: IndexBoard,
    val cell: IndexCell,
    val entry: PoolEntry
) {
    val cellRef: CellRef
        get() = CellRef(paper, board, cell)
}
