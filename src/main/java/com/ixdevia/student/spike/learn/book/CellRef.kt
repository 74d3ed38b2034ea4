package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.index.IndexBoard
import com.ixdevia.student.spike.learn.index.IndexCell
import com.ixdevia.student.spike.learn.index.PoolEntry
import com.ixdevia.student.spike.learn.index.PoolRole

/** A resolved board cell -- the cell plus its owning paper and board. */
data class CellRef(val paper: LoadedPaper, val board: IndexBoard, val cell: IndexCell) {
  /**
   * This is a getter that reads through to the cell on each access, so it is never stored
   * separately.
   */
  val cellId: String get() = cell.cellId
  /**
   * The topic belongs to the owning board, so every cell on one board reports the same topicId.
   */
  val topicId: String get() = board.topicId
  /** The non-held-out questions of this cell (pool order). */
  val questions: List<PoolEntry> get() = cell.pool.filter { it.role == PoolRole.QUESTION && !it.heldOut }
}
