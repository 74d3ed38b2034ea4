/*
 * Builds Bengali text from a BoardUi and its cells. boardDescription counts the states of the
 * closable cells and picks a summary phrase. It then adds the no-question note and the boss-chain
 * status. cellDescription joins the ring label, title, state and flags of one cell with " · ". The
 * two functions are independent, and each count goes through bnDigits.
 */
package com.ixdevia.student.spike.ui.board

import com.ixdevia.student.spike.ui.bnDigits

// Accessibility text: one sentence for the whole board and one
// line per cell, built from the same BoardUi the canvas draws.
private fun Int.bengaliNumber(): String = bnDigits(toString())

private fun List<BoardCell>.countState(state: BoardCellState): Int =
    count { it.state == state }

/** One sentence: total, per-state breakdown, boss-chain status. */
fun boardDescription(board: BoardUi): String {
    val closable = board.closableCells
    val total = closable.size
    val closed = closable.countState(BoardCellState.Closed)
    val empty = closable.countState(BoardCellState.Empty)
    // The branches are checked in order, so a board whose 3 closable cells are all Closed gets the
    // closed == total phrase, not the breakdown.
    val tiles = when {
        total == 0 -> "এখনো প্রশ্ন নেই"
        total == 1 -> "${1.bengaliNumber()}টা টাইপ, " +
            closable.first().state.word
        empty == total -> "${total.bengaliNumber()}টা টাইপ, সব নতুন"
        closed == total -> "সব ${total.bengaliNumber()}টা টাইপ পারি"
        else -> {
            // Only nonzero counts are listed, always in the order closed, reopened, scratch,
            // empty. For example, 2 closed and 1 empty out of 3 gives two parts.
            val parts = buildList {
                if (closed > 0) add("${closed.bengaliNumber()}টা পারি")
                val reopened = closable.countState(BoardCellState.Reopened)
                if (reopened > 0) add("${reopened.bengaliNumber()}টায় রিভিশন লাগবে")
                val scratch = closable.countState(BoardCellState.Scratch)
                if (scratch > 0) add("${scratch.bengaliNumber()}টা চেনা")
                if (empty > 0) add("${empty.bengaliNumber()}টা নতুন")
            }
            "${total.bengaliNumber()} টাইপের " + parts.joinToString(", ")
        }
    }
    // sealed is checked first, so it outranks bossPassed when both are set.
    val chain = when {
        board.sealed -> "টপিক আয়ত্ত।"
        board.bossPassed -> "বস চ্যালেঞ্জ পার হয়েছে।"
        else -> "বস চ্যালেঞ্জ এখনো বাকি।"
    }
    // The leading space separates this note from the tiles sentence; with no such cells the note
    // is empty.
    val unasked = if (board.noQuestionCount > 0)
        " ${BoardCopy.noQuestionCells(board.noQuestionCount)}।"
    else ""
    return "টার্গেট বোর্ড: $tiles।$unasked $chain"
}

/** Per-cell semantics line: the face, the progress state and any flags. */
fun cellDescription(cell: BoardCell): String {
    val head = listOf(
        cell.ring.label,
        cell.title.ifBlank { cell.patternId },
    ).joinToString(" · ")
    // A NoQuestions cell shows a fixed phrase in place of its state word.
    val progress = cell.state.word.takeUnless {
        cell.label == BoardCellLabel.NoQuestions
    } ?: "প্রশ্ন নেই"
    val extras = buildList {
        if (cell.label == BoardCellLabel.Thin) add("শুধু অনুশীলন")
        if (cell.due) add("রিভিশন বাকি")
        if (cell.poolShrunk) add("প্রশ্ন কমে গেছে · শুধু রিভিশন")
        if (cell.syllabusExcluded) add("এ বছরের সিলেবাসে নেই")
        if (cell.shortOnly) add("সংক্ষিপ্ত সিলেবাস")
        if (cell.selfChecked) add("নিজে মিলিয়ে")
    }
    return (listOf("$head · অবস্থা: $progress") + extras)
        .joinToString(" · ")
}
